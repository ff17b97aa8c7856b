/*
 * Wraps a FinWebView and a progress bar in a FrameLayout, giving a host app a web view that talks
 * to its pages through a JS bridge. Calls from the page arrive on the IBridge set as jsHandler. An
 * initPage request is answered with the view's id, and other webInvoke events go to ApisManager.
 * Answers go back by running FinChatJSBridge.webInvokeCallbackHandler. The host calls into the
 * page with callJS and must forward its activity lifecycle and results to the matching methods.
 * ViewClient and ChromeClient pass navigation, title, progress, permission and file-chooser events
 * to host callbacks, and re-inject the environment script as pages load.
 */
package com.syvonix.mop.plugins.modules.webview

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.Keep

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView

@Keep
class FinAppletWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Host hooks for navigation. A true result from either shouldOverrideUrlLoading stops
     * ViewClient before the router-scheme check and the default handling.
     */
    @Keep
    interface WebviewClientCallback {
        fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
        fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean
        fun onPageFinished(view: WebView?, url: String?)
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    }

    /**
     * Receives only page titles that are neither a valid URL nor an about: URL, as filtered in
     * ChromeClient.onReceivedTitle.
     */
    @Keep
    interface WebChromeClientCallback {
        fun onReceivedTitle(title: String?)
    }

    /**
     * Gets every scroll change that FinWebView reports, with the same four arguments.
     */
    @Keep
    interface OnWebViewScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private val progressBar: ProgressBar
    private val webView: FinWebView
    private lateinit var webViewClient: ViewClient
    private lateinit var webChromeClient: ChromeClient
    /**
     * Stays null until initFilePicker is called. While it is null, file chooser requests return
     * false and activity results skip it.
     */
    private var filePicker: FinHTMLWebViewFilePicker? = null
    private lateinit var apisManager: ApisManager
    /**
     * Null callbacks and listeners are skipped by the ?. calls, so setting them is optional.
     */
    private var webviewClientCallback: WebviewClientCallback? = null
    private var webChromeClientCallback: WebChromeClientCallback? = null
    private var onWebViewScrollListener: OnWebViewScrollListener? = null

    /**
     * Inflation must come first so that findViewById finds the progress bar and the web view.
     * apisManager is set before the bridge is installed, so a webInvoke never reaches an
     * uninitialized lateinit.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.fin_webview, this)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.finWebView)
        initApisManager()
        initWebView()
    }

    private fun canWebViewGoBack(): Boolean {
        val history = webView.copyBackForwardList()
        val currentIndex = history.currentIndex
        if (currentIndex == 0) {
            return false
        }

        if (currentIndex == 1) {
            val item = history.getItemAtIndex(currentIndex - 1)
            return item != null && webView.canGoBack() && URLUtil.isNetworkUrl(item.url)
        }
        return webView.canGoBack()
    }

    private fun getRouterUrlScheme(): String {
        return "finapplet"
    }

    private fun initApisManager() {
        // Casts context, so the view must be created with an Activity context or init throws
        // ClassCastException.
        apisManager = ApisManager(context as Activity)
    }

    private fun initWebView() {
        webViewClient = ViewClient()
        webChromeClient = ChromeClient()
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        // Only webInvoke and webCallback act. The other bridge methods just log the call, and the
        // synchronous invoke returns an empty string.
        webView.jsHandler = object : IBridge {
            override fun invoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(
                    TAG,
                    String.format("invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId)
                )
            }

            override fun invoke(event: String?, params: String?): String {
                FinAppTrace.d(TAG, String.format("invoke, event=%s, params=%s", event, params))
                return ""
            }

            override fun callback(callbackId: String?, result: String?) {
                FinAppTrace.d(TAG, String.format("callback, callbackId=%s, result=%s", callbackId, result))
            }

            override fun publish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("publish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
            }

            override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("webInvoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
                // The page's initPage request is answered at once with getWebViewId, without going
                // through ApisManager.
                if ("initPage" == event) {
                    // 初始化webviewId
                    this@FinAppletWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, getWebViewId()))
                } else {
                    // The bridge itself is passed along so ApisManager can reply through it, for
                    // example via webCallback.
                    val curEvent = Event(event, params, callbackId)
                    apisManager.handleEvent(curEvent, this)
                }

            }

            override fun webPublish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
            }

            override fun webCallback(callbackId: String?, result: String?) {
                // callbackId and result are written into the script unquoted, so each must already
                // be a JS expression. For example, callbackId 7 with result {"ok":true} runs
                // webInvokeCallbackHandler(7,{"ok":true}).
                this@FinAppletWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result))
            }
        }
        // Scroll events reach the host only after setOnWebViewScrollListener has been called;
        // before that they are dropped.
        webView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                onWebViewScrollListener?.onScrollChanged(l, t, oldl, oldt)
            }
        })
    }

    /**
     * Runs on page start, on every progress change and on page finish. The guard keeps any
     * existing FinchatJSBridge object and adds one with an empty subscribeHandle only when none
     * exists, so repeated runs change nothing more.
     */
    private fun injectJsIntoWindow() {
        val javascript = String.format("window.__fcjs_environment='miniprogram';" +
            " if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}")
        webView.evaluateJavascript(javascript, SetEnvValueCallback)
    }

    private fun loadJavaScript(js: String) {
        webView.loadJavaScript(js)
    }

    // 供宿主app调用的API
    fun getWebViewId(): Int {
        // This is the hash of the inner FinWebView. The same value answers initPage and is passed
        // as the last argument of callJS, so the page and the host use one id.
        return webView.hashCode()
    }

    fun callJS(event: String?, params: String?, valueCallback: ValueCallback<String>?) {
        FinAppTrace.d(TAG, String.format("callJS('%s',%s)", event, params))
        // The event is wrapped in single quotes while params are inserted as they are, so params
        // must be a JS literal. For example, callJS("tap", "{\"x\":1}", cb) runs
        // webSubscribeCallBackHandler('tap',{"x":1}, followed by the view id.
        val javascript = String.format("javascript:FinChatJSBridge.webSubscribeCallBackHandler('%s',%s,%s)", event, params, getWebViewId())
        // The wrapper logs the script's result before handing it on, so a null valueCallback still
        // gets the log.
        val callJsValueCallback = CallJsValueCallback(valueCallback)
        webView.evaluateJavascript(javascript, callJsValueCallback)
    }

    /**
     * Must be called with the hosting activity before a page opens a file input; otherwise
     * onShowFileChooser returns false.
     */
    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Every result is offered first to ApisManager and then to the file picker when one is set,
     * with no filtering by request code here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apisManager.onActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The host must forward its activity lifecycle through these methods, which only relay to
     * ApisManager.
     */
    fun onCreate() {
        apisManager.onCreate()
    }

    fun onDestroy() {
        apisManager.onDestroy()
    }

    fun onNewIntent(intent: Intent?) {
        apisManager.onNewIntent(intent)
    }

    fun onPause() {
        apisManager.onPause()
    }

    fun onResume() {
        apisManager.onResume()
    }

    fun reload() {
        webView.reload()
    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener
    }

    fun setWebChromeClientCallback(callback: WebChromeClientCallback?) {
        webChromeClientCallback = callback
    }

    fun setWebviewClientCallback(callback: WebviewClientCallback) {
        webviewClientCallback = callback
    }

    /**
     * Returns whether a back step was taken, so a host back handler can fall through to its own
     * behaviour when this is false.
     */
    fun webViewGoBack(): Boolean {
        if (canWebViewGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    private inner class ViewClient: WebViewClient() {

        /**
         * A matched URL is handed to the system with ACTION_VIEW. If no activity handles it,
         * startActivity throws ActivityNotFoundException.
         */
        private fun openRouterUrl(url: String?): Boolean {
            if (url != null && url.startsWith(getRouterUrlScheme())) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }

        /**
         * The host is notified before the default handling, and the environment script is injected
         * again once the page has finished.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            webviewClientCallback?.onPageFinished(view, url)
            super.onPageFinished(view, url)
            injectJsIntoWindow()
        }

        /**
         * Follows the same order as onPageFinished: host callback, then default handling, then the
         * environment script.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            webviewClientCallback?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
            injectJsIntoWindow()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val result = webviewClientCallback?.shouldOverrideUrlLoading(view, request)
            if (result != null && result) {
                return true
            }
            // Below Lollipop the URL stays null, so only the host callback and the default
            // handling apply.
            val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request?.url?.toString()
            } else {
                null
            }
            if (openRouterUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The string-based variant keeps the same order: host callback, then router scheme, then
         * default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val result = webviewClientCallback?.shouldOverrideUrlLoading(view, url)
            if (result != null && result) {
                return true
            }
            if (openRouterUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    private inner class ChromeClient: WebChromeClient() {

        override fun onPermissionRequest(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Camera and microphone only, once the user allows them for the page's origin (the answer is kept).
                val scopes = mapOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE to "scope.camera", PermissionRequest.RESOURCE_AUDIO_CAPTURE to "scope.record")
                // Keeps only the camera and microphone entries. A request for the camera plus
                // another resource is granted for the camera alone, once the scope is allowed.
                val asked = request.resources.filter { it in scopes }
                // A request for neither resource is refused without asking the user.
                if (asked.isEmpty()) {
                    request.deny()
                    return
                }
                // Scopes are requested per origin authority. Entries for which getBean gives null
                // are dropped by mapNotNull before the request.
                AppletScopeManager(context, request.origin.authority).requestScope(
                    asked.mapNotNull { AppletScopeBean.getBean(scopes[it]) }.toTypedArray()
                ) { allowed -> if (allowed) request.grant(asked.toTypedArray()) else request.deny() }
            }
        }

        /**
         * Injection runs on every progress tick before the URL check, so it also runs on pages
         * that are not network pages.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            injectJsIntoWindow()
            val webViewUrl = view.url
            Log.d(TAG, "onProgressChanged webView url : $webViewUrl")
            // For file:, about: or other non-http(s) pages, the bar keeps its last state.
            if (!URLUtil.isNetworkUrl(webViewUrl)) return
            progressBar.progress = newProgress
            // The bar is shown only while progress is between 1 and 99; a value of 0 or 100 hides
            // it.
            progressBar.visibility = if (1 <= newProgress && 99 >= newProgress) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            Log.d(TAG, "onReceivedTitle title : $title")
            if (!URLUtil.isValidUrl(title) && !URLUtil.isAboutUrl(title)) {
                webChromeClientCallback?.onReceivedTitle(title)
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            // Returns false when no picker has been set, which leaves the request to WebView's
            // default handling.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }
    }

    companion object {
        private const val TAG = "FinAppletWebView"
        private const val REQ_CODE_FILE_CHOOSER = 1
    }
}
