/*
 * A container view that holds WebRTC video surfaces on a page and answers the page's WebRTC audio
 * and video calls. publishEvent takes an event name, a params string and a callback id. Empty
 * params fail at once. Otherwise EventHelper receives the event together with eventHandler and a
 * signature from EventDigest. The handler dispatches by event name to six methods, and each
 * reports ok or fail through pageCore.invokeCallback. Video sizes and offsets arrive in dp and are
 * converted to pixels before layout. The container shows itself when a child is added and hides
 * once the last one is removed.
 */
package com.syvonix.lib.applet.webrtc.view

import android.annotation.SuppressLint
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.model.Position
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.digest.EventDigest

/**
 * The lint check is silenced because this view takes an activity and a page container, not the
 * standard view constructors, so it cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
internal class WebRTCContainer(activity: FragmentActivity, private val pageCore: PageContainer) : FrameLayout(activity) {

    /**
     * It is an inner class, so the handler can reach this container's addView, context and
     * pageCore.
     */
    private val eventHandler: WebRTCEventHandler

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                // Adding any child makes the container visible again after it was hidden.
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                // childCount is read after the removal, so 0 means the last child has just left.
                // GONE then keeps the empty container from taking layout space.
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
        eventHandler = WebRTCEventHandler()
    }

    private inner class WebRTCEventHandler : FinEventHandler {
        override fun invoke(event: String, callbackId: String?, data: Any?) {
            // An event name not listed here matches no branch, so no callback is invoked for it.
            when (event) {
                "insertWebRTCAudio" -> insertAudio(event, callbackId, data)
                "removeWebRTCAudio" -> removeAudio(event, callbackId, data)
                "updateWebRTCAudio" -> updateAudio(event, callbackId, data)
                "insertWebRTCVideo" -> insertVideo(event, callbackId, data)
                "removeWebRTCVideo" -> removeVideo(event, callbackId, data)
                "updateWebRTCVideo" -> updateVideo(event, callbackId, data)
            }
        }

        private fun insertVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                // Null data fails at once and leaves the view tree unchanged.
                pageCore.invokeCallback(callbackId, apiFailString(event))
            } else {
                // Data of any other type makes this cast throw a ClassCastException, and no
                // callback is sent in that case.
                val video: WebRTCVideo = data as WebRTCVideo
                val position: Position? = video.params.position
                // Without a position the surface fills the container. With one, the size and
                // margins are converted from dp and the surface is placed by its left and top
                // margins from the container's top-left corner. For example, at density 2, a width
                // of 100 and a left of 10 become about 200 px and 20 px.
                val params: FrameLayout.LayoutParams = if (position == null) {
                    LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT)
                } else {
                    FrameLayout.LayoutParams(
                            dipToPx(context, position.width.toFloat()),
                            dipToPx(context, position.height.toFloat())
                    ).apply {
                        leftMargin = dipToPx(context, position.left.toFloat())
                        topMargin = dipToPx(context, position.top.toFloat())
                    }
                }
                // A view can have only one parent, so inserting a surface that is already attached
                // throws before the ok callback is sent.
                addView(video.surfaceView, params)
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        private fun removeVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
            } else {
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        private fun updateVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
            } else {
                var modified = false
                // The surface must already be inserted here, because its layoutParams are cast to
                // FrameLayout.LayoutParams.
                val video: WebRTCVideo = data as WebRTCVideo
                val position: Position? = video.params.position
                // Without a position nothing is changed, but the call still reports ok.
                if (position != null) {
                    val surfaceView: SurfaceView = video.surfaceView
                    val params: FrameLayout.LayoutParams = surfaceView.layoutParams as FrameLayout.LayoutParams
                    val previousWidth = params.width
                    val previousHeight = params.height
                    val previousMarginLeft = params.leftMargin
                    val previousMarginTop = params.topMargin
                    val newWidth = position.width.dpToPixels(context)
                    val newHeight = position.height.dpToPixels(context)
                    val newMarginLeft = position.left.dpToPixels(context)
                    val newMarginTop = position.top.dpToPixels(context)
                    // Each field is compared on its own, and modified records whether any of them
                    // differs. If only top moves from 10 to 20 dp, just topMargin is written, and
                    // one relayout follows.
                    if (newWidth != previousWidth) {
                        params.width = newWidth
                        modified = true
                    }
                    if (newHeight != previousHeight) {
                        params.height = newHeight
                        modified = true
                    }
                    if (newMarginLeft != previousMarginLeft) {
                        params.leftMargin = newMarginLeft
                        modified = true
                    }
                    if (newMarginTop != previousMarginTop) {
                        params.topMargin = newMarginTop
                        modified = true
                    }
                    if (modified) {
                        // The params object was changed in place, and requestLayout is what makes
                        // the new size and margins take effect. It is skipped when every value
                        // already matched.
                        surfaceView.requestLayout()
                    }
                }
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        private fun insertAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
            } else {
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        private fun removeAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
            } else {
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        private fun updateAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
            } else {
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }
    }

    fun publishEvent(event: String, params: String?, callbackId: String?) {
        // Empty params fail at once; otherwise the helper passes the event on to eventHandler
        if (params == null || params.isEmpty()) {
            pageCore.invokeCallback(callbackId, apiFailString(event))
        } else {
            // The signature is built from the same event, params and callbackId that are passed to
            // the helper.
            EventHelper.handleEvent(
                    event, params, callbackId, eventHandler, EventDigest.signEventWithKeys(event, params, callbackId))
        }
    }
}
