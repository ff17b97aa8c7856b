package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A native view that an applet page places by type (showNativeView); the host registers the class,
 * and NativeViewManager creates, updates, destroys it and hands it the page's tasks.
 */
interface INativeView {

    /**
     * The returned view is the one later passed to onUpdateView, onDestroyView and
     * onInvokeNativeViewTask; keep eventChannel to send events later.
     */
    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    /**
     * nativeView is the view this instance created for the task's target.
     */
    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )

    /**
     * Sends an event of the view to the page.
     */
    interface EventChannel {
        // detail goes to the page as the event's data.
        fun send(eventName: String, detail: Map<String, Any>)
    }

    /**
     * The answer of one task.
     */
    interface ICallback {
        fun onSuccess(data: Map<String, Any>)

        fun onFail(data: Map<String, Any>)
    }
}
