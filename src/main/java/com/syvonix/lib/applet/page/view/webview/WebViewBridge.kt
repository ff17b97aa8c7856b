/*
 * A FrameLayout that holds its own PageWebView and acts as that web view's IBridge, so script
 * calls from the loaded address land here instead of in a page bridge. Whichever entry the script
 * uses, calls and publishes meet in webInvoke and webPublish: invokes go to WebApisManager with
 * this object as the answer target, and publishes go to the hosting FinAppHomeActivity under the
 * id of the page this layer covers. Answers come back through webCallback as a script call. Load
 * state, a one-shot history clear and page titles are tracked by the clients set up in init.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event

/**
 * The page's html layer (the web-view component): a web view over the page that loads a web
 * address, whose JS reaches the web APIs (webInvoke) and the service (webPublish).
 */
@SuppressLint("ViewConstructor")
class WebViewBridge(
    context: Context,
    private val appConfig: AppConfig,
    private val webApisManager: WebApisManager,
    private val pageWebView: PageWebView,
    private val callback: Callback
) : FrameLayout(context), IBridge {

    interface Callback {
        fun onNavigationChanged()
        fun onReceivedTitle(title: String)
    }

    /** The callback a page gives its html layer. */
    interface HtmlWebLayoutCallback : Callback

    /**
     * This web view loads the web address; pageWebView is the page underneath, which only supplies
     * the id.
     */
    val webView = PageWebView(context)

    /**
     * One-shot: set before a load, it makes the next history update clear the back stack and then
     * resets itself.
     */
    private var needClearWebViewHistory = false

    private var loading = false

    /**
     * Null when the context is not an Activity; then file inputs get no chooser and activity
     * results are ignored.
     */
    private var filePicker: FinHTMLWebViewFilePicker? = (context as? Activity)?.let { FinHTMLWebViewFilePicker(it) }

    init {
        // Replaces the PageWebViewBridge that PageWebView set in its own init, so script calls
        // from this web view reach this layer.
        webView.jsHandler = this
        webView.webViewClient = FinWebViewClient(appConfig, object : BaseWebViewClient.Callback {
            override fun onPageStarted(webView: WebView, url: String) {
                // True from a page start until onPageFinished or onReceivedError, which is what
                // isLoading reports.
                loading = true
            }

            override fun onPageFinished(webView: WebView, url: String) {
                loading = false
            }

            override fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
                if (needClearWebViewHistory) {
                    needClearWebViewHistory = false
                    // Clearing here, after the new entry is recorded, leaves the page just loaded
                    // as the only entry.
                    webView.clearHistory()
                }
                // Fires on every history update, reloads included, so the caller can refresh its
                // back and close state.
                callback.onNavigationChanged()
            }

            override fun onReceivedError(view: WebView?, url: String?, isForMainFrame: Boolean, error: String?) {
                loading = false
            }
        })
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Null or blank titles are dropped, so the caller keeps the title it had.
                if (!title.isNullOrBlank()) callback.onReceivedTitle(title)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Without a picker the request is reported as not handled.
                return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
            }
        }
        addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Shows the layer and loads src with the given request headers. */
    fun load(src: String, header: Map<String, String>?) {
        // Made visible first, so isActive can turn true once the web view has history to go back
        // to.
        visibility = VISIBLE
        // A null or empty header map uses the plain loadUrl overload.
        if (header.isNullOrEmpty()) webView.loadUrl(src) else webView.loadUrl(src, header)
    }

    fun setNeedClearWebViewHistory(need: Boolean) {
        needClearWebViewHistory = need
    }

    fun getUrl(): String? = webView.url

    fun getUserAgent(): String? = webView.settings.userAgentString

    /** Shown and able to go back within its own history. */
    fun isActive(): Boolean = visibility == VISIBLE && webView.canGoBack()

    fun isLoading(): Boolean = loading

    /**
     * The id of the page this layer covers, not the id of its own web view.
     */
    fun getPageId(): Int = pageWebView.viewId

    fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        webView.evaluateJavascript(js, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        webApisManager.invokeApi(Event(event, params, callbackId), this)
    }

    override fun webCallback(callbackId: String?, result: String?) {
        // Both values go into the script text as they are, so they must already be valid script:
        // callbackId 7 and result {"ok":true} give
        // FinChatJSBridge.webInvokeCallbackHandler(7,{"ok":true}).
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result))
    }

    /** Messages of the html layer go to the service, tagged with the page's id. */
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        (context as? FinAppHomeActivity)?.notifyServiceSubscribeHandler(event, params, getPageId())
    }

    /**
     * Plain invokes from script are treated exactly like webInvoke calls.
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        webInvoke(event, params, callbackId)
    }

    /**
     * Synchronous calls are not served here; the script always gets null.
     */
    override fun invoke(event: String?, params: String?): String? = null

    override fun publish(event: String?, params: String?, viewIds: String?) {
        // webPublish ignores viewIds and tags the message with the page id instead.
        webPublish(event, params, viewIds)
    }

    override fun callback(callbackId: String?, result: String?) {
        // Answers on either path end up as the same script call.
        webCallback(callbackId, result)
    }
}
