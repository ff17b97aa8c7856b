package com.syvonix.lib.applet.page.view.camera

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * Native view that hands its work to the class the host registered under [type]; without one, a
 * blank View is returned and the other calls do nothing.
 */
abstract class RegisteredNativeView(private val type: String) : INativeView {
    private var delegate: INativeView? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        (context as FinAppHomeActivity).innerRegisterNativeViews?.get(type)?.let {
            delegate = Class.forName(it).newInstance() as INativeView
        }
        // With no registered class, a blank View stands in.
        return delegate?.onCreateView(context, params, eventChannel) ?: View(context)
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // This and the later calls go to the delegate created by the latest onCreateView.
        delegate?.onUpdateView(context, params, view)
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        delegate?.onDestroyView(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        delegate?.onInvokeNativeViewTask(context, invokeNativeViewTaskParams, nativeView, callback)
    }
}

/** The page's "live-player" view, served by the host's ILivePlayer. */
class LivePlayerNativeView : RegisteredNativeView("live-player")

/** The page's "live-pusher" view, served by the host's ILivePusher. */
class LivePusherNativeView : RegisteredNativeView("live-pusher")
