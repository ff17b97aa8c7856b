/*
 * Carries out the page's cover-view commands, each of which arrives as a JSON string plus a
 * callback id. Each command parses its JSON with Gson into CoverParams, RemoveParams or
 * AnimateParams, finds its view by tag, acts on it and answers through invokeCallback with an ok
 * or fail string. Every tag lookup tries the scrolling layout, then the fixed layout, then
 * findCoverView. Insert builds the concrete cover through a per-type lambda, whose listeners send
 * taps, scrolls and image loads back to the page web view as custom events.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.extensions.nullOrDefault
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * scrollCoversLayout receives top-level covers that are not fixed, and fixedCoversLayout receives
 * those with fixed == true. otherParents are searched in list order, and only when neither layout
 * holds the tag.
 */
class CoversManager(
        private val pageCore: PageContainer,
        private val scrollCoversLayout: CoverContainer,
        private val fixedCoversLayout: CoverContainer,
        private val otherParents: List<View>
) {
    companion object {

        private const val TAG = "CoversManager"

        /**
         * Each name is passed to apiOkString or apiFailString, so the reply is labelled with the
         * command it answers.
         */
        private const val METHOD_INSERT_IMAGE_VIEW = "insertImageView"
        private const val METHOD_UPDATE_IMAGE_VIEW = "updateImageView"
        private const val METHOD_REMOVE_IMAGE_VIEW = "removeImageView"

        private const val METHOD_INSERT_SCROLL_VIEW = "insertScrollView"
        private const val METHOD_UPDATE_SCROLL_VIEW = "updateScrollView"
        private const val METHOD_REMOVE_SCROLL_VIEW = "removeScrollView"

        private const val METHOD_INSERT_TEXT_VIEW = "insertTextView"
        private const val METHOD_UPDATE_TEXT_VIEW = "updateTextView"
        private const val METHOD_REMOVE_TEXT_VIEW = "removeTextView"

        private const val METHOD_ANIMATE_COVER_VIEW = "animateCoverView"

    }

    /**
     * Resolved on first use rather than at construction, so pageCore.context is read only when a
     * cover is built or an animation converts dp.
     */
    private val context: Context by lazy {
        pageCore.context
    }

    /**
     * One Gson instance is created lazily and reused for every parse in this class.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Image covers forward taps and also the loaded image's width and height, which
     * reportImageLoad publishes.
     */
    fun insertImageView(params: String?, callbackId: String?) {
        insertCover(params, callbackId, METHOD_INSERT_IMAGE_VIEW) { parentView, coverParams ->
            CoverImage(context, parentView, coverParams, object : CoverImage.ImageCoverListener {
                override fun onCoverTouched(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                    reportTap(cover, event)
                }

                override fun onImageLoad(coverImage: CoverImage, width: Int, height: Int) {
                    reportImageLoad(coverImage, width, height)
                }
            })
        }
    }

    /**
     * All three remove methods share removeCover, which accepts any Cover found by the tag. The
     * method name only labels the reply, so removeImageView can remove a text or scroll cover too.
     */
    fun removeImageView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, METHOD_REMOVE_IMAGE_VIEW)
    }

    fun updateImageView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, METHOD_UPDATE_IMAGE_VIEW)
    }

    /**
     * Scroll covers report taps, and on touch moves they report their current scroll offset
     * through reportScroll.
     */
    fun insertScrollView(params: String?, callbackId: String?) {
        insertCover(params, callbackId, METHOD_INSERT_SCROLL_VIEW) { parentView, coverParams ->
            CoverScrollView(context, parentView, coverParams, object : CoverScrollView.CoverTouchCallback {
                override fun onDispatchTouchEvent(cover: Cover<out BaseCoverAdapter>, ev: MotionEvent) {
                    when (ev.action){
                    }
                }

                override fun onCoverTouched(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                    reportTap(cover, event)
                }

                override fun onTouchMove(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                    reportScroll(cover,event)
                }
            })
        }
    }

    fun removeScrollView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, METHOD_REMOVE_SCROLL_VIEW)
    }

    fun updateScrollView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, METHOD_UPDATE_SCROLL_VIEW)
    }

    fun insertTextView(params: String?, callbackId: String?) {
        insertCover(params, callbackId, METHOD_INSERT_TEXT_VIEW) { parentView, coverParams ->
            CoverView(context, parentView, coverParams, object : Cover.CoverCallback {
                override fun onCoverTouched(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
                    reportTap(cover, event)
                }
            })
        }
    }

    fun removeTextView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, METHOD_REMOVE_TEXT_VIEW)
    }

    fun updateTextView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, METHOD_UPDATE_TEXT_VIEW)
    }

    fun animateCoverView(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "animateCoverView : $paramsJson, $callbackId")
        // Blank or unparsable JSON fails before any lookup. A missing finalStyle also fails,
        // because every animated property is read from it.
        if (paramsJson.isNullOrBlank()) {
            return callbackFail(callbackId, METHOD_ANIMATE_COVER_VIEW)
        }
        val params = try {
            gson.fromJson(paramsJson, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return callbackFail(callbackId, METHOD_ANIMATE_COVER_VIEW)

        val finalStyle = params.finalStyle

        if (finalStyle == null) {
            return callbackFail(callbackId, METHOD_ANIMATE_COVER_VIEW)
        }
        val viewId = params.viewId

        var coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (coverView == null) {
            coverView = fixedCoversLayout.findViewWithTag(viewId)
        }
        if (coverView == null) {
            coverView = findCoverView(viewId)
        }
        if (coverView == null) {
            return callbackFail(callbackId, METHOD_ANIMATE_COVER_VIEW)
        }
        // The view must be a Cover, because its coverParams position anchors the translation; a
        // plain view with a matching tag fails.
        if (coverView !is Cover<*>) {
            return callbackFail(callbackId, METHOD_ANIMATE_COVER_VIEW)
        }
        val coverParams = coverView.coverParams
        val coverParamsPosition= coverParams.position
        // Translations are offsets from the cover's laid-out position, so each target is
        // finalStyle minus the current position, passed through dipToPx. For example,
        // position.left 10 and finalStyle.left 50 give translationX = dipToPx(40). Missing rotate
        // and coordinates go through nullToZero, and missing opacity and scales fall back to 1.0f.
        coverView.animate()
                .setDuration(params.duration)
                .rotation(finalStyle.rotate.nullToZero().toFloat())
                .alpha(finalStyle.opacity.nullOrDefault(1.0f).toFloat())
                .scaleX(finalStyle.scaleX.nullOrDefault(1.0f).toFloat())
                .scaleY(finalStyle.scaleY.nullOrDefault(1.0f).toFloat())
                .translationX(
                        dipToPx(context,
                                finalStyle.left.nullToZero().toFloat() - coverParamsPosition?.left.nullToZero().toFloat()).toFloat())
                .translationY(
                        dipToPx(context,
                                finalStyle.top.nullToZero().toFloat() - coverParamsPosition?.top.nullToZero().toFloat()).toFloat()
                )

                .start()
        // ViewPropertyAnimator runs asynchronously, so ok is reported as soon as the animation
        // starts, not when it ends.
        return callbackOk(callbackId, METHOD_ANIMATE_COVER_VIEW)
    }

    /**
     * Looks the view up in the other parent layouts first, then in the page's keyboard accessory.
     */
    private fun findCoverView(viewId: String?): View? {
        var coverView: View? = null
        for (parent in otherParents) {
            // A parent whose own tag equals viewId is returned itself, not only one of its
            // descendants.
            coverView = if (parent.tag == viewId) {
                parent
            } else {
                parent.findViewWithTag<View?>(viewId)
            }
            // The first match wins, so an earlier parent in the list shadows a later one holding
            // the same tag.
            if (coverView != null) {
                break
            }
        }

        if (coverView == null) {
            // A null viewId skips the accessory lookup, and the result stays null.
            coverView = viewId?.let { pageCore.getKeyboardAccessory(it) }
        }
        return coverView
    }

    /**
     * Only views that implement Cover are removed, and removing one takes its whole view subtree
     * with it.
     */
    fun removeCover(paramsJson: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d(TAG, "$methodName : $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            return callbackFail(callbackId, methodName)
        }
        val params = try {
            gson.fromJson(paramsJson, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return callbackFail(callbackId, methodName)

        val viewId = params.viewId

        var coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (coverView == null) {
            coverView = fixedCoversLayout.findViewWithTag(viewId)
        }
        if (coverView == null) {
            coverView = findCoverView(viewId)
        }
        if (coverView == null) {
            return callbackFail(callbackId, methodName)
        }
        if (coverView !is Cover<*>) {
            return callbackFail(callbackId, methodName)
        }
        // If the cover has no ViewGroup parent, nothing is removed, yet ok is still reported.
        val parentView = coverView.parent as? ViewGroup
        parentView?.removeView(coverView)
        callbackOk(callbackId, methodName)
    }

    /**
     * constructor builds the concrete cover under the resolved parent; this method only decides
     * which parent that is and how the call is answered.
     */
    fun insertCover(paramsJson: String?,
                    callbackId: String?,
                    methodName: String,
                    constructor: (parentView: FrameLayout, CoverParams) -> Unit
    ) {
        FinAppTrace.d(TAG, "insert $methodName : $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            FinAppTrace.d(TAG, "$methodName : fail with NullOrBlank")
            return callbackFail(callbackId, methodName)
        }
        val params = try {
            gson.fromJson(paramsJson, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d(TAG, "$methodName : fail with ${e.message}")
            null
        } ?: return callbackFail(callbackId, methodName)

        // A blank parentId means a top-level cover. Otherwise the parent is looked up by tag and
        // must exist.
        val parentId = params.parentId

        if (parentId.isNullOrBlank()) {
            var parentView: FrameLayout
            // fixed is a nullable Boolean, so both null and false place the cover in the scrolling
            // layout.
            if (params.fixed == true) {
                parentView = fixedCoversLayout
            } else {
                parentView = scrollCoversLayout
            }
            constructor(parentView, params)
        } else {
            var parentView: FrameLayout? = scrollCoversLayout.findViewWithTag(parentId)
            if (parentView == null) {
                parentView = fixedCoversLayout.findViewWithTag(parentId)
            }

            if (parentView == null) {
                val coverView = findCoverView(parentId)
                // Only FrameLayouts can host covers, so a match found outside the two layouts that
                // is not a FrameLayout counts as not found.
                if (coverView != null && coverView is FrameLayout) {
                    parentView = coverView
                }
            }

            if (parentView == null) {
                FinAppTrace.d(TAG, "$methodName : fail with null parent cover view")
                return callbackFail(callbackId, methodName)
            }
            constructor(parentView, params)
        }

        // Ok is sent after the constructor lambda returns; its outcome is not checked.
        callbackOk(callbackId, methodName)
    }

    /**
     * The parsed CoverParams is handed whole to updateParams, which decides how fields missing
     * from the JSON are treated.
     */
    fun updateCover(params: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d(TAG, "$methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            return callbackFail(callbackId, methodName)
        }
        val coverParams = try {
            gson.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return callbackFail(callbackId, methodName)

        // The same JSON both names the target, through viewId, and carries its new params.
        val viewId = coverParams.viewId

        var coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (coverView == null) {
            coverView = fixedCoversLayout.findViewWithTag(viewId)
        }
        if (coverView == null) {
            coverView = findCoverView(viewId)
        }
        if (coverView == null) {
            return callbackFail(callbackId, methodName)
        }
        if (coverView !is Cover<*>) {
            return callbackFail(callbackId, methodName)
        }
        coverView.updateParams(coverParams)
        return callbackOk(callbackId, methodName)
    }

    /**
     * Only CoverScrollView covers publish. scrollTop is the view's scrollY in pixels, read at the
     * moment of the move event.
     */
    fun reportScroll(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
        val viewId = cover.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
        if (cover is CoverScrollView) {
            val params = JSONObject().put("viewId", viewId)
                    .put("scrollTop", cover.scrollY)
            pageCore.publishToPageWebView("custom_event_onCoverViewScrollEvent", params.toString())
        }
    }

    /**
     * Always sends a one-element touches array with identifier 0, built from the event's first
     * pointer. clientX and clientY are coordinates within the cover, pageX and pageY are raw
     * screen coordinates, and all are in pixels.
     */
    fun reportTap(cover: Cover<out BaseCoverAdapter>, event: MotionEvent) {
        val params = cover.coverParams
        val viewId = params.viewId
        FinAppTrace.d(TAG, "onCoverViewTapEvent $viewId $params ${event.actionIndex}")

        val touches = JSONArray()
        val json = JSONObject()
                .put("clientX", event.x)
                .put("clientY", event.y)
                .put("pageX", event.rawX)
                .put("pageY", event.rawY)
                .put("force", event.pressure)
                .put("identifier", 0)
        touches.put(json)

        val data = JSONObject().put("viewId", viewId)
                .put("touches", touches)
        // Image covers publish under their own tap event name, and all other covers share the
        // generic tap event.
        val eventName = if (cover is CoverImage) {
            "custom_event_onCoverImageTapEvent"
        } else {
            "custom_event_onCoverViewTapEvent"
        }
        pageCore.publishToPageWebView(eventName, data.toString())
    }

    fun reportImageLoad(coverImage: CoverImage, width: Int, height: Int) {
        val viewId = coverImage.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
        val params = JSONObject()
                .put("viewId", viewId)
                .put("width", width)
                .put("height", height)
        pageCore.publishToPageWebView("custom_event_onCoverImageViewLoad", params.toString())
    }

    /**
     * Both reply helpers pass the callback id to pageCore unchanged, even when it is null.
     */
    fun callbackFail(callbackId: String?, methodName: String) {
        pageCore.invokeCallback(callbackId, apiFailString(methodName))
    }

    fun callbackOk(callbackId: String?, methodName: String) {
        pageCore.invokeCallback(callbackId, apiOkString(methodName))
    }

}
