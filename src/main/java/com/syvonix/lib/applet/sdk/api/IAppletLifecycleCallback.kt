package com.syvonix.lib.applet.sdk.api

/**
 * Told of each applet container's lifecycle, by applet id.
 */
interface IAppletLifecycleCallback {
    /**
     * Each call names the applet whose container reached that step.
     */
    fun onCreate(appId: String)

    fun onStart(appId: String)

    fun onResume(appId: String)

    fun onPause(appId: String)

    fun onStop(appId: String)

    fun onDestroy(appId: String)
}
