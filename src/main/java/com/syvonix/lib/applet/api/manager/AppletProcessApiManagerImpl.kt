/*
 * Forwards applet-process API calls to the home activity that the process client reports right
 * now, and answers through FinCallback. The activity is looked up again on each call. When there
 * is none, the calls that return a result get error 0 with "no applet", while callInMainProcess
 * and sendCustomEvent do nothing. The WebView URL and the user agent come from one activity query.
 * A small ValueCallback adapter per field parses its JSON reply, and another adapter maps
 * main-process IPC results onto FinCallback.
 */
package com.syvonix.lib.applet.api.manager

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.callback.AppletIpcCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.google.gson.JsonObject

internal class AppletProcessApiManagerImpl : IAppletProcessApiManager {
    override fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?) {
        val activity = homeActivity
        // With no activity the request is dropped and the callback is never invoked, so callers
        // cannot count on a reply.
        activity?.callInMainProcess(name, params, CallInMainProcessCallback(callback))
    }

    override fun sendCustomEvent(params: String) {
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        val activity = homeActivity
        // The permission argument limits delivery to receivers that hold it; the event name and
        // the raw params travel as extras.
        activity?.sendBroadcast(intent, broadcastPermission(activity))
    }

    override fun getCurrentAppletId(): String? {
        return homeActivity?.appId
    }

    override fun getAppletInfo(): FinAppInfo? {
        return homeActivity?.mFinAppInfo
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        val activity = homeActivity
        if (activity != null) {
            // The same query result also carries the user agent.
            activity.getCurrentWebViewURL(UserAgentCallback(callback))
        } else {
            callback.onError(0, "no applet")
        }
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        val activity = homeActivity
        if (activity != null) {
            activity.getCurrentWebViewURL(CurrentUrlCallback(callback))
        } else {
            callback.onError(0, "no applet")
        }
    }

    override fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        FinAppProcessClient.setMainProcessCallHandler(mainProcessCallHandler)
    }

    /**
     * A getter rather than a stored value, so every call sees the activity that is current at that
     * moment.
     */
    private val homeActivity: FinAppHomeActivity?
        get() = FinAppProcessClient.getAppletProcessActivity() as FinAppHomeActivity?

    private class CurrentUrlCallback(private val callback: FinCallback<String?>) : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
            val jsonObject = gSon.fromJson(value, JsonObject::class.java)
            // The reply is parsed as a JSON object; a missing or non-primitive "url" gives success
            // with null rather than an error, e.g. {"url":{}} yields null.
            callback.onSuccess(jsonObject.get("url")?.takeIf { it.isJsonPrimitive }?.asString)
        }
    }

    private class UserAgentCallback(private val callback: FinCallback<String?>) : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
            val jsonObject = gSon.fromJson(value, JsonObject::class.java)
            callback.onSuccess(jsonObject.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString)
        }
    }

    private class CallInMainProcessCallback(private val callback: FinCallback<String?>?) : AppletIpcCallback() {
        override fun onSuccess(value: String?) {
            callback?.onSuccess(value)
        }

        override fun onFailure(errorCode: Int, message: String?) {
            // The IPC error code and message are not passed on; every failure arrives as code 0
            // with "failure", and a cancel arrives as code -1 with "cancel".
            callback?.onError(0, "failure")
        }

        override fun onCancel() {
            callback?.onError(-1, "cancel")
        }
    }
}
