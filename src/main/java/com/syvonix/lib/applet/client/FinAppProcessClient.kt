package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import java.lang.ref.WeakReference

/**
 * The applet process's side of the client: the container activity now running there and the
 * host's handler for calls the applet process makes into the main process.
 */
object FinAppProcessClient {

    /**
     * Held weakly, so a destroyed container can still be collected even if it is never cleared.
     */
    private var appletProcessActivity: WeakReference<Activity>? = null

    private var handler: IAppletProcessApiManager.MainProcessCallHandler? = null

    val mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler?
        get() = handler

    @JvmStatic
    fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        handler = mainProcessCallHandler
    }

    @JvmStatic
    fun getAppletProcessActivity(): Activity? = appletProcessActivity?.get()

    /** The container sets itself here when it is created, and clears itself when destroyed. */
    @JvmStatic
    fun setAppletProcessActivity(activity: Activity?) {
        // Passing null clears the reference.
        appletProcessActivity = activity?.let { WeakReference(it) }
    }
}
