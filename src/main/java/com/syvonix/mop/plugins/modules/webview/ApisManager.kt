package com.syvonix.mop.plugins.modules.webview

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.callback.WebViewCallback
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Event

/**
 * Serves the calls that the page inside a FinAppletWebView makes (webInvoke) with the APIs the host
 * registered with the client; the answer goes back to that page through IBridge.webCallback. A name
 * no API serves fails.
 */
class ApisManager(private val activity: Activity) {

    /**
     * The registry is read on every access, so APIs registered after construction are still
     * served.
     */
    private val apis: Map<String, IApi>
        get() = FinAppClient.extensionApiManager.getRegisteredApis()

    /**
     * The callback of each API's last call, for the results of activities the API starts.
     */
    private val lastCallbacks = LinkedHashMap<IApi, ICallback>()

    fun handleEvent(event: Event, bridge: IBridge) {
        val name = event.event
        // A null event name cannot be looked up, so the call fails.
        val api = if (name == null) null else apis[name]
        // Whenever this callback is handed a new one, that new callback becomes the API's latest.
        val callback = WebViewCallback(activity, bridge, name, event.callbackId, true) { _, cb ->
            if (api != null) lastCallbacks[api] = cb
        }
        if (api == null) {
            callback.onFail()
            return
        }
        // Recorded before invoke, so an activity that invoke starts finds its callback ready.
        lastCallbacks[api] = callback
        api.invoke(name, event.param, callback)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Iterates a copy because an API may change the map while handling the result.
        lastCallbacks.entries.toList().forEach { (api, callback) ->
            api.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    /**
     * distinct means an API registered under several names gets each lifecycle call only once.
     */
    fun onCreate() = apis.values.distinct().forEach { it.onCreate() }

    fun onNewIntent(intent: Intent?) = apis.values.distinct().forEach { it.onNewIntent(intent) }

    fun onResume() = apis.values.distinct().forEach { it.onResume() }

    fun onPause() = apis.values.distinct().forEach { it.onPause() }

    fun onDestroy() = apis.values.distinct().forEach { it.onDestroy() }
}
