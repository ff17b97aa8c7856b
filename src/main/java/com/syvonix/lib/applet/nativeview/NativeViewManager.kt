/*
 * Hosts native Android views on top of a page, driven by JSON requests that name each view by
 * nativeViewId. A show call builds a positioned FrameLayout wrapper, creates an INativeView into
 * it by class name, and records both in two maps keyed by the id. Update, hide and task calls look
 * up that wrapper and its first child, then hand it to the view. Replies go back through
 * pageCore.invokeCallback, and events raised by a view are published to the page web view. Input
 * that fails to parse makes every entry point return without any reply, and calls for an id that
 * was never shown do nothing.
 */
package com.syvonix.lib.applet.nativeview

import android.view.View
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.page.camera.CameraNativeView
import com.syvonix.lib.applet.page.view.camera.LivePlayerNativeView
import com.syvonix.lib.applet.page.view.camera.LivePusherNativeView
import com.syvonix.lib.applet.extensions.dipToPx
import com.google.gson.JsonObject

import org.json.JSONObject

/**
 * The activity is the context for pixel conversion and view creation, and nativeLayout is the
 * shared container that holds one wrapper per shown id.
 */
class NativeViewManager(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageContainer,
    private val nativeLayout: FrameLayout
) {

    /**
     * Wrapper layouts by nativeViewId; an id can be here without an entry in nativeViews when its
     * type resolved to no class name.
     */
    private val nativeViewLayouts = LinkedHashMap<String, FrameLayout>()
    private val nativeViews = LinkedHashMap<String, INativeView>()

    // Built-in native view types; other types are looked up in the activity's registered native views.
    private val nativeViewClasses = mapOf(
        "live-player" to LivePlayerNativeView::class.java.name,
        "live-pusher" to LivePusherNativeView::class.java.name,
        "camera" to CameraNativeView::class.java.name
    )

    /**
     * Class.forName and newInstance can throw when a resolved class name cannot be loaded or
     * instantiated; these exceptions reach the caller.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun showNativeView(data: String?, callbackId: String?) {
        FinAppTrace.d("NativeView", "showNativeView $data, $callbackId")
        val viewParams = try {
            gSon.fromJson(data, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val layout = FrameLayout(activity)
        // Style, width and height must be present: a missing one throws outside the parse guard,
        // while a missing top or left becomes a zero margin.
        val style = viewParams.style!!
        val params = FrameLayout.LayoutParams(
            dipToPx(activity, style.width!!),
            dipToPx(activity, style.height!!)
        )
        params.topMargin = dipToPx(activity, style.top ?: 0f)
        params.leftMargin = dipToPx(activity, style.left ?: 0f)
        layout.layoutParams = params
        layout.tag = viewParams.nativeViewId
        // The overlay is made visible on every show; nothing in this class hides it again.
        nativeLayout.visibility = View.VISIBLE
        // Built-in types are checked first, so a registered view using the same type name is never
        // reached.
        val className = nativeViewClasses[viewParams.type]
            ?: activity.registerNativeViews?.get(viewParams.type)
        // A repeated nativeViewId replaces the earlier view, which is destroyed and detached.
        nativeViewLayouts.remove(viewParams.nativeViewId)?.let { old ->
            nativeViews.remove(viewParams.nativeViewId)?.let { nv -> old.getChildAt(0)?.let { nv.onDestroyView(activity, viewParams.nativeViewId, it) } }
            nativeLayout.removeView(old)
        }
        // With no class name the empty wrapper is still added, tracked and reported, so later
        // calls find the layout but no view.
        if (!className.isNullOrEmpty()) {
            // The class needs a constructor with no arguments, and the instance must implement
            // INativeView or the cast throws.
            val nativeView = Class.forName(className).newInstance() as INativeView
            nativeViews[viewParams.nativeViewId] = nativeView
            layout.addView(
                nativeView.onCreateView(activity, viewParams, object : INativeView.EventChannel {
                    // Each event is tagged with the view's id so the page can route it, and all
                    // events share one page event name.
                    override fun send(eventName: String, detail: Map<String, Any>) {
                        val event = NativeViewEvent(eventName, viewParams.nativeViewId, detail)
                        pageCore.publishToPageWebView(
                            "custom_event_onNativeViewTask", gSon.toJson(event)
                        )
                    }
                }),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        // Because any earlier wrapper for this id was removed above, at most one wrapper per id
        // stays attached.
        nativeLayout.addView(layout)
        nativeViewLayouts[viewParams.nativeViewId] = layout
        val rsp = JsonObject()
        rsp.addProperty("nativeViewId", viewParams.nativeViewId)
        pageCore.invokeCallback(callbackId, rsp.toString())
    }

    fun updateNativeView(data: String?, callbackId: String?) {
        FinAppTrace.d("NativeView", "updateNativeView $data, $callbackId")
        val viewParams = try {
            gSon.fromJson(data, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        // An unknown id gets no reply at all, so the page callback never fires.
        val layout = nativeViewLayouts[viewParams.nativeViewId]
        if (layout != null) {
            // Only the style fields that are present change; an update carrying just top moves the
            // view down and keeps its width, height and left margin.
            viewParams.style?.let { style ->
                val p = layout.layoutParams as FrameLayout.LayoutParams
                style.width?.let { w -> p.width = dipToPx(activity, w) }
                style.height?.let { h -> p.height = dipToPx(activity, h) }
                style.top?.let { t -> p.topMargin = dipToPx(activity, t) }
                style.left?.let { l -> p.leftMargin = dipToPx(activity, l) }
                // The layout params object is mutated in place, so a new layout pass must be
                // requested for the change to show.
                layout.requestLayout()
            }
            // The child at index 0 is the view that onCreateView returned in showNativeView.
            val nativeView = nativeViews[viewParams.nativeViewId]
            nativeView?.let { nv ->
                layout.getChildAt(0)?.let { child ->
                    nv.onUpdateView(activity, viewParams, child)
                }
            }
            val rsp = JsonObject()
            rsp.addProperty("nativeViewId", viewParams.nativeViewId)
            pageCore.invokeCallback(callbackId, rsp.toString())
        }
    }

    fun hideNativeView(data: String?, callbackId: String?) {
        FinAppTrace.d("NativeView", "hideNativeView $data, $callbackId")
        val viewParams = try {
            gSon.fromJson(data, HideNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        // Hiding removes the view for good: it is destroyed, untracked and detached, so showing it
        // again needs a full showNativeView.
        val layout = nativeViewLayouts[viewParams.nativeViewId]
        if (layout != null) {
            val nativeView = nativeViews[viewParams.nativeViewId]
            nativeView?.let { nv ->
                layout.getChildAt(0)?.let { child ->
                    nv.onDestroyView(
                        activity,
                        viewParams.nativeViewId,
                        child
                    )
                }
                // This removal sits inside the null check, so it only runs when a view was tracked
                // for this id.
                nativeViews.remove(viewParams.nativeViewId)
            }
            nativeViewLayouts.remove(viewParams.nativeViewId)
            nativeLayout.removeView(layout)
            val rsp = JsonObject()
            rsp.addProperty("nativeViewId", viewParams.nativeViewId)
            pageCore.invokeCallback(callbackId, rsp.toString())
        }
    }

    /**
     * Replies go to the page callback with an errMsg added; if the wrapper, view or child is
     * missing, no reply is sent.
     */
    fun dispatchNativeViewTask(data: String?, callbackId: String?) {
        FinAppTrace.d("NativeView", "invokeNativeViewTask $data, $callbackId")
        val viewParams = try {
            gSon.fromJson(data, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        val layout = nativeViewLayouts[viewParams.nativeViewId]
        if (layout != null) {
            val nativeView = nativeViews[viewParams.nativeViewId]
            nativeView?.let { nv ->
                layout.getChildAt(0)?.let { child ->
                    nv.onInvokeNativeViewTask(activity, viewParams, child, object : INativeView.ICallback {
                        override fun onFail(data: Map<String, Any>) {
                            // The map from the view is copied into a mutable one before errMsg is
                            // set, and that key overwrites any errMsg the view supplied.
                            val resultMap = data.toMutableMap()
                            resultMap["errMsg"] = "invokeNativeViewTask:fail"
                            pageCore.invokeCallback(callbackId, gSon.toJson(resultMap))
                        }

                        override fun onSuccess(data: Map<String, Any>) {
                            val resultMap = data.toMutableMap()
                            resultMap["errMsg"] = "invokeNativeViewTask:ok"
                            pageCore.invokeCallback(callbackId, gSon.toJson(resultMap))
                        }
                    })
                }
            }
        }
    }

    /**
     * Same lookup as dispatchNativeViewTask, but the result goes to a native ICallback unchanged,
     * with no errMsg added.
     */
    fun invokeNativeViewTask(params: String, callback: ICallback) {
        FinAppTrace.d("NativeView", "invokeNativeViewTask $params")
        val viewParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        val layout = nativeViewLayouts[viewParams.nativeViewId]
        if (layout != null) {
            val nativeView = nativeViews[viewParams.nativeViewId]
            nativeView?.let { nv ->
                layout.getChildAt(0)?.let { child ->
                    nv.onInvokeNativeViewTask(activity, viewParams, child, CallbackAdapter(callback))
                }
            }
        }
    }

    /**
     * Bridges INativeView.ICallback to ICallback by wrapping each result map in a JSONObject.
     */
    private class CallbackAdapter(
        private val callback: ICallback
    ) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }

}
