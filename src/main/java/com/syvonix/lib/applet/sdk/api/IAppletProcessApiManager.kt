package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * Calls the host makes inside the applet process: about the running applet, and calls into the
 * main process.
 */
interface IAppletProcessApiManager {

    /**
     * Name and params are plain strings; the callback is nullable, and its result may be null.
     */
    fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?)

    fun sendCustomEvent(params: String)

    fun getCurrentAppletId(): String?

    fun getAppletInfo(): FinAppInfo?

    fun getCurrentWebViewUserAgent(callback: FinCallback<String?>)

    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    /**
     * The handler set here serves the calls made with callInMainProcess.
     */
    fun setMainProcessCallHandler(mainProcessCallHandler: MainProcessCallHandler)

    /** Serves, in the main process, the calls an applet process makes with callInMainProcess. */
    interface MainProcessCallHandler {
        fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String>)
    }
}
