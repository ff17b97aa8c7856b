package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * The page web view's side of the JS bridge: publish and invoke from the page go to the listener
 * (the page container) with the web view; the page's readiness is noted on the way.
 */
class PageWebViewBridge(private val webView: PageWebView) : IBridge {

    interface PageWebViewListener {
        fun publish(webView: PageWebView, event: String?, params: String?, viewIds: String?)
        fun invoke(webView: PageWebView, event: String?, params: String?, callbackIds: String?)
    }

    private var listener: PageWebViewListener? = null

    var viewReady = false
        private set

    var domContentLoaded = false
        private set

    fun setListener(listener: PageWebViewListener?) {
        this.listener = listener
    }

    /**
     * The readiness flags are set before the listener hears the event, so a listener reading
     * viewReady or domContentLoaded for that same event already sees true. All other events pass
     * through unchanged.
     */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        when (event) {
            "custom_event_viewReady" -> viewReady = true
            "custom_event_DOMContentLoaded" -> domContentLoaded = true
        }
        listener?.publish(webView, event, params, viewIds)
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        listener?.invoke(webView, event, params, callbackId)
    }

    /**
     * The synchronous form always answers null; only the callback form reaches the listener.
     */
    override fun invoke(event: String?, params: String?): String? = null

    override fun callback(callbackId: String?, result: String?) {
        // Both values are pasted into the script as they are, so each must already be JS source,
        // such as a number id and a JSON result.
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
    }

    /**
     * The web-side calls are ignored on this side of the bridge.
     */
    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
    }

    override fun webCallback(callbackId: String?, result: String?) {
    }
}
