/*
 * Runs a mini-app's service layer inside a full-size web view and bridges it to native code. The
 * init block clears the web view, sets this object as its JS handler and installs clients that
 * re-inject window globals and launch params after each navigation. Loading starts from
 * preLoadService or loadServiceHtml; when a page finishes and packages exist,
 * injectPageFrameAndAppJs fetches packages and injects their script tags. JS reaches native
 * through invoke and publish: serviceStart and serviceReady set the shared serviceStarted and
 * serviceReady flags and initialise config, while replies return through callback and
 * subscribeHandler.
 */
package com.syvonix.lib.applet.servicehost

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.extensions.AsyncTaskUtils
import com.syvonix.lib.applet.extensions.orDefaultProvider
import com.syvonix.lib.applet.extensions.toList
import com.syvonix.lib.applet.subpackage.PackageManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.servicehost.view.ServiceWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.JsonUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.lib.applet.utils.WebResourceInterceptor
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File

/**
 * The only constructor takes a listener and an ApisManager, so this view is built in code rather
 * than inflated. It is a LinearLayout holding one web view, and it serves as both the JS bridge
 * target and the app service.
 */
@SuppressLint("ViewConstructor")
internal class ServiceView(
    context: Context,
    private val eventListener: OnEventListener,
    private val apisManager: ApisManager
) : LinearLayout(context), IBridge, AppService {

    /**
     * The init block reads this value, so the web view is created during construction; the getter
     * below only unwraps it.
     */
    private val serviceWebViewLazy: Lazy<ServiceWebView> = lazy { ServiceWebView(context) }

    private val serviceWebView
        get() = serviceWebViewLazy.value

    /**
     * Set only by the serviceStart event; handleServiceReady reads it so that config is not
     * initialised from serviceReady once serviceStart has done it.
     */
    private var serviceStarted = false

    /**
     * Becomes true on the first serviceReady event and makes later ones return early;
     * setServiceReady can reset it from outside.
     */
    private var serviceReady = false

    init {
        // Clearing history, form data and the cache before anything loads keeps state from an
        // earlier session out of this web view; passing true also clears cached disk files.
        serviceWebView.apply {
            clearHistory()
            clearFormData()
            clearCache(true)
            // Registers this object as the bridge, so the page's calls arrive in invoke, publish
            // and the related methods.
            setJsHandler(this@ServiceView)
            // The same injection repeats at page start, on progress and at page finish, because
            // each new document replaces the window object and loses the globals.
            injectJsIntoWindow(this)
            setWebChromeClient(object : WebChromeClient() {
                override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                    val level = message?.messageLevel()
                    // Only ERROR-level console messages are traced; other levels go straight to
                    // the default handling.
                    if (level == ConsoleMessage.MessageLevel.ERROR) {
                        FinAppTrace.d("AppService", "onConsoleMessage ${message?.lineNumber()}, $level, ${message?.message()}, ${message?.sourceId()}")
                    }
                    return super.onConsoleMessage(message)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Fires many times per load, so window globals and launch params are re-sent
                    // on every progress step, and the listener hears onServiceLoading each time.
                    injectJsIntoWindow(view)
                    eventListener.onServiceLoading()
                    FinAppTrace.d("AppService", "onProgressChanged $newProgress")
                }
            })
            setWebViewClient(object : WebViewClient() {
                // WebResourceInterceptor gets the first chance to supply the response; when it
                // returns null, the default loading applies.
                override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
                    FinAppTrace.d("AppService", "shouldInterceptRequest $url")
                    val response = WebResourceInterceptor.intercept(view.context, url)
                    if (response != null) {
                        return response
                    }
                    return super.shouldInterceptRequest(view, url)
                }

                // This override only logs. Its super call runs the default implementation, which
                // delegates to the String-url overload above, so the interceptor still runs on
                // newer API levels.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FinAppTrace.d("AppService", "shouldInterceptRequest ${request?.url}")
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    eventListener.onServiceLoading()
                    injectJsIntoWindow(view)
                    FinAppTrace.d("AppService", "onPageFinished")
                    // Page-frame and package scripts are injected only when the package manager
                    // reports packages; otherwise finishing the page just signals loading and
                    // re-injects globals.
                    val packageManager = DomainCrtCache.AppletHolder.getPackageManager()
                    if (packageManager.hasPackages) {
                        injectPageFrameAndAppJs()
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    eventListener.onServiceLoading()
                    injectJsIntoWindow(view)
                    FinAppTrace.d("AppService", "onPageStarted")
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FinAppTrace.d("AppService", "onReceivedError ${request?.url}, ${error?.errorCode}, ${error?.description}")
                    }
                }

                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FinAppTrace.d("AppService", "onReceivedHttpError ${request?.url}, ${errorResponse?.statusCode}, ${errorResponse?.reasonPhrase}")
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    super.onReceivedSslError(view, handler, error)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FinAppTrace.d("AppService", "onReceivedSslError ${error?.url}, ${error?.primaryError}")
                    }
                }
            })
        }
        // The web view fills the whole layout.
        addView(serviceWebView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Holds the last params given to injectLaunchParams, and injectJsIntoWindow re-sends them
     * after each navigation. Its initialiser runs after the init block, so calls made during init
     * see null and send an empty launch option.
     */
    private var startParams: FinAppInfo.StartParams? = null

    /**
     * A null view is skipped. The script sets two window globals and its result is only logged.
     * The launch params that follow are sent through serviceWebView rather than the argument view.
     */
    private fun injectJsIntoWindow(webView: WebView?) {
        if (webView == null) return
        val javascriptCode = "javascript:window.__fcjs_user_data_path =\'finfile://usr\'; javascript:window.isSupportFinclipWebsocket=\'true\'"
        FinAppTrace.d("AppService", "injectJsIntoWindow,${javascriptCode}")
        webView.evaluateJavascript(
            javascriptCode,
            LogValueCallback.instance
        )

        injectLaunchParams(startParams)
    }

    /**
     * One shared callback instance that traces whatever value a script returns.
     */
    private class LogValueCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            FinAppTrace.d("AppService", "onReceiveValue : $value")
        }

        companion object {
            val instance = LogValueCallback()
        }

    }

    fun isServiceReady(): Boolean {
        return serviceReady
    }

    override fun isReady(): Boolean = isServiceReady()

    /** Starts the service once the start page's packages are ready (subpackage mode). */
    override fun release() {
        loadServiceHtml()
    }

    /**
     * Resetting the flag to false lets the next serviceReady event run handleServiceReady again.
     */
    fun setServiceReady(ready: Boolean) {
        this.serviceReady = ready
    }

    /**
     * Once destroyed, the web view cannot be reused, because the lazy holder keeps that same
     * destroyed instance.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        serviceWebView.destroy()
    }

    /**
     * Loads service.html from the mini-app source directory as a file URL. Globals are injected
     * right away, and again by the page-start and page-finish hooks once the new document exists.
     */
    fun loadServiceHtml() {
        val serviceFile = File(getMAppConfig().getMiniAppSourcePath(context), "service.html")
        val webPath = FileUtil.getFileUrl(serviceFile)
        serviceWebView.loadUrl(webPath)

        injectJsIntoWindow(serviceWebView)
    }

    /**
     * Overwrites the file with a minimal page whose only content is a script tag loading
     * ../script/service.js, resolved relative to the html file's directory.
     */
    private fun writeServiceHtml(servicePath: String) {
        File(servicePath).writeText(
            "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "  <meta name=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
                    "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                    "  <script charset=\"utf-8\" src=\"../script/service.js\" type=\"text/javascript\"></script>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "</body>\n" +
                    "</html>"
        )
    }

    /**
     * The path is derived from the store name and framework version, so each pair gets its own
     * file. The file is written before loadUrl so that it exists when the web view reads it.
     */
    fun preLoadService() {
        FinAppTrace.d("AppService", "preLoadService")
        val servicePath = StorageUtil.getServiceHtmlFile(
            context,
            getMAppInfo().finStoreConfig.storeName,
            getMAppInfo().frameworkVersion
        )
        val serviceAbsolutePath
                = servicePath.absolutePath
        writeServiceHtml(serviceAbsolutePath)

        serviceWebView.loadUrl(FileUtil.getFileUrl(servicePath))
    }

    /**
     * Synchronous bridge call: the ApisManager result string is returned directly to the JS
     * caller.
     */
    override fun invoke(event: String?, params: String?): String? {
        return apisManager.invokeSyncApi(Event(event = event, params = params))
    }

    /**
     * Asynchronous bridge call. applyUpdate is handled by the listener; every other event goes to
     * ApisManager with this object as the target, and its reply comes back through callback.
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        val log = String.format("api invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId)
        FinAppTrace.d("AppService", log)
        if ("applyUpdate" == event) {
            handleApplyUpdate()
        } else {
            apisManager.invokeApi(Event(event = event, params = params, callbackId = callbackId), this)
        }
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
    }

    /**
     * Events published from web content are forwarded to web-view subscribers, with viewIds parsed
     * the same way as in publish.
     */
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        val log = String.format("service webPublish(), event=%s, params=%s, viewIds=%s", event, params, viewIds)
        FinAppTrace.d("AppService", log)
        notifyWebSubscribe(event, params, viewIds)
    }

    /**
     * Both values are inserted raw with %s, so result must already be a JS literal such as JSON.
     * For example, callbackId 3 and result {"errMsg":"ok"} give
     * webInvokeCallbackHandler(3,{"errMsg":"ok"}).
     */
    override fun webCallback(callbackId: String?, result: String?) {
        val script = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result)
        evaluateJs(script)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        val log = String.format("service publish(), event=%s, params=%s, viewIds=%s", event, params, viewIds)
        FinAppTrace.d("AppService", log)

        // Lifecycle events are handled natively and H5 log messages are only traced. All remaining
        // events are forwarded to page subscribers for the given viewIds.
        when (event) {
            "custom_event_H5_LOG_MSG" -> FinAppTrace.d(params)
            "custom_event_serviceReady" -> handleServiceReady(params)
            "custom_event_serviceStart" -> handleServiceStart(params)
            "custom_event_onLaunchCalled" -> handleLaunchCalled()
            "custom_event_appDataChange",
            "custom_event_initLogs" -> notifyPageSubscribe(event, params, viewIds)
            else -> {
                if (event?.contains("custom_event_canvas") == true) {
                    notifyPageSubscribe(event, params, viewIds)
                } else {
                    notifyPageSubscribe(event, params, viewIds)
                }
            }
        }
    }

    private fun handleApplyUpdate() {
        eventListener.onApplyUpdate()
    }

    /**
     * Marks the service started, initialises config from the event params and then notifies the
     * listener.
     */
    private fun handleServiceStart(params: String?) {
        serviceStarted = true
        getMAppConfig().initConfig(context, params)
        eventListener.onServiceStart()
    }

    private fun handleLaunchCalled() {
        eventListener.onLaunchCalled()
    }

    /**
     * Only the first serviceReady event takes effect. Config is initialised here only if
     * serviceStart has not already done so; afterwards the web view turns transparent and the
     * theme is applied.
     */
    private fun handleServiceReady(params: String?) {
        if (serviceReady) {
            return
        }

        serviceReady = true
        if (!serviceStarted) {
            getMAppConfig().initConfig(context, params)
        }

        eventListener.onServiceReady()

        serviceWebView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        ThemeUtils.applyTheme(context, this, getMAppConfig())
    }

    /**
     * Replies to invokeApi requests go to ServiceJSBridge.invokeCallbackHandler, with both
     * arguments inserted raw as in webCallback.
     */
    override fun callback(callbackId: String?, result: String?) {
        val script = String.format("javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result)
        evaluateJs(script)
    }

    /**
     * Every native-to-JS script in this class, except the two evaluateJavascript paths, goes
     * through ServiceWebView.loadJavaScript.
     */
    fun evaluateJs(js: String) {
        serviceWebView.loadJavaScript(js)
    }

    /**
     * viewIds arrives as a string, such as "[1,2]", and JsonUtil turns it into an int array.
     */
    private fun notifyPageSubscribe(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyPageSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
    }

    private fun notifyWebSubscribe(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyWebSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
    }

    /**
     * Subscribes with viewId 0.
     */
    fun subscribeHandler(event: String?, params: String?) {
        injectSubscribeHandler(event, params, 0)
    }

    fun injectSubscribeHandler(event: String?, params: String?, viewId: Int?) {
        val log = String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        FinAppTrace.d("AppService", log)

        // The event is wrapped in single quotes, while params and viewId are inserted raw, and a
        // null viewId becomes the text null. For example, onAppShow with params {} and viewId 0
        // gives subscribeHandler('onAppShow',{},0).
        val script = String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId)
        evaluateJs(script)
    }

    /**
     * Unlike evaluateJs, this passes the script's result to the given callback.
     */
    fun evaluateJavascript(js: String?, callback: ValueCallback<String>?) {
        serviceWebView.evaluateJavascript(js, callback)
    }

    /**
     * Builds the same script as injectSubscribeHandler, but the result of the JS call is delivered
     * to the callback.
     */
    fun subscribeHandlerWithCallback(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        val log = String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        FinAppTrace.d("AppService", log)

        val script = String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId)
        evaluateJavascript(script, callback)
    }

    /**
     * For each package, reads its subpackage config JSON from the package directory, keeps the
     * "links" that have not been loaded yet and turns them into script tags under the package
     * directory URL. All the tags are then injected into the head in one script.
     */
    fun loadPackageJs(packages: List<Package>) {
        val packageManager = DomainCrtCache.AppletHolder.getPackageManager()
        val packageDir = packageManager.getPackageDir()
        val packagesUrl = FileUtil.getFileUrl(packageDir)

        val links = packages.map {
            // A missing file or bad JSON affects only that package: it contributes an empty list
            // and the others continue.
            try {
                val name = with(PackageManager) { it.getSubPackageConfigJsonFileName() }
                val packageInfo = File("$packageDir/$name").readText()
                val json = JSONObject(packageInfo)
                // A missing "links" array gives null here, which orEmpty below turns into an empty
                // list.
                val array = json.optJSONArray("links")?.toList<String>()?.filter {
                    !packageManager.isPackageLoaded(it as String)
                }
                FinAppTrace.d("AppService", "loadPackageJs links : $array")
                // Links are recorded as loaded before the script runs, so later calls skip them.
                packageManager.onPackageLoad(array)
                array
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }.orEmpty()
        }.flatten().joinToString("\n") {
            "<script charset=\"utf-8\" src=\"${packagesUrl}/${it}\" type=\"text/javascript\"></script>\n"
        }

        // A blank result means there is nothing new to add, and no script is run.
        if (links.isNotBlank()) {
            // Wrapping the tags in JSONObject escapes their quotes and newlines, so they form a
            // valid JS object argument {"content": "..."}.
            val javascriptCode = "javascript:window.injectHtml(document.head, ${JSONObject().put("content", links)})"
            evaluateJs(javascriptCode)
        }
    }

    /**
     * Chooses the first page: the start params' pageURL if present, otherwise rootPath, with the
     * leading slash removed. For example, rootPath "/pages/index" gives "pages/index", and a
     * pageURL of "/pages/detail" gives "pages/detail". It then finds the package that serves that
     * page.
     */
    private fun injectPageFrameAndAppJs() {
        val rootPath = getMAppConfig().rootPath.removePrefix("/")
        var firstPage = rootPath
        getMAppInfo().startParams?.let {
            firstPage = it.pageURL.removePrefix("/")
        }
        FinAppTrace.d("AppService", "injectPageFrameAndAppJs startParams : ${getMAppInfo().startParams}")
        val packageManager = DomainCrtCache.AppletHolder.getPackageManager()
        var pack = packageManager.findPackageByPage(firstPage)
        var path = firstPage
        if (pack == null) {
            // Fall back to the first non-blank page of the app package, or the root path
            pack = packageManager.findAppPackage()
            // A null pages list, or one with no non-blank entry, falls back to rootPath.
            path = pack?.pages
                ?.firstOrNull { !it.isNullOrBlank() }
                .orDefaultProvider {
                    rootPath
                }
        }
        FinAppTrace.d("AppService", "injectPageFrameAndAppJs path : $path, pack : $pack")
        // Packages are fetched off the UI thread, and both outcomes hop back with
        // executeOnUiThread because the web view must be used on the UI thread.
        AsyncTaskUtils.runAsync(this) {
            packageManager.getPackages(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>?) {
                    FinAppTrace.d("AppService", "injectPageFrameAndPackageJs getPackages result : $result")
                    AsyncTaskUtils.executeOnUiThread(context) {
                        DomainCrtCache.AppletHolder.getAppletLoadMonitor().onPackagesReady()
                        val packageDir = packageManager.getPackageDir()
                        val packagesUrl = FileUtil.getFileUrl(packageDir)
                        val packagesLinks = StringBuilder("")
                        // pageframe.js is appended before any package script, so it lands first in
                        // the head, and the loaded set stops it from being injected again.
                        if (!packageManager.isPackageLoaded("pageframe.js")) {
                            packageManager.addLoadedPackage("pageframe.js")
                            packagesLinks.append("<script charset=\"utf-8\" src=\"${packagesUrl}/pageframe.js\" type=\"text/javascript\"></script>\n")
                        }
                        result?.forEach {
                            // Each package name becomes a script file by adding .js; for example,
                            // package sub1 loads sub1.js.
                            val fileName = it.name.orEmpty()
                            if (!packageManager.isPackageLoaded("$fileName.js")) {
                                packageManager.addLoadedPackage("$fileName.js")
                                packagesLinks.append("<script charset=\"utf-8\" src=\"${packagesUrl}/${fileName}.js\" type=\"text/javascript\"></script>\n")
                            }
                        }
                        val content = packagesLinks.toString()
                        FinAppTrace.d("AppService", "injectPageFrameAndPackageJs content : $content")
                        if (content.isNotBlank()) {
                            val javascriptCode = "javascript:window.injectHtml(document.head, ${JSONObject().put("content", content)})"
                            serviceWebView.loadJavaScript(javascriptCode)
                        }
                    }
                }

                // Reports the path and package chosen above, so the listener knows which request
                // failed.
                override fun onError(code: Int, msg: String?) {
                    FinAppTrace.e("AppService", "getPageFile onError $code, $msg")
                    AsyncTaskUtils.executeOnUiThread(context) {
                        notifyPackageFailed(path, pack)
                    }
                }

                override fun onProgress(progress: Int, info: String?) {
                }
            })
        }
    }

    private fun notifyPackageFailed(path: String, pack: Package?) {
        eventListener.onGetPackageFailed(path, pack)
    }

    /**
     * Stores the params so later injections repeat them. Null sends an empty launch option;
     * otherwise the option is built from path, query and referrerInfo.
     */
    fun injectLaunchParams(param: FinAppInfo.StartParams?) {
        startParams = param
        if (param == null) {
            Log.d("AppService", "injectLaunchParams:javascript:window._launchOption={}")
            evaluateJs("javascript:window._launchOption={}")
            return
        }
        val obj = JsonObject()
        // The path drops a trailing .html suffix, so pages/index.html becomes pages/index.
        obj.addProperty("path", param.pageURL?.removeSuffix(".html"))
        param.launchParams?.let { params ->
            if (params.isNotBlank()) {
                val query = JsonObject()
                // Pairs split on "&" are kept only if "=" is neither first nor last. For example,
                // "a=1&b=&=c&d=x=y" gives a:"1" and d:"x=y". Values are not URL-decoded, and for a
                // repeated key the last value wins.
                params.split("&").forEach {
                    val index = it.indexOf("=")
                    if (index > 0 && index < it.length - 1) {
                        val key = it.substring(0, index)
                        val value = it.substring(index + 1)
                        query.addProperty(key, value)
                    }
                }
                obj.add("query", query)
            }
        }
        param.referrerInfo?.let {
            obj.add("referrerInfo", it)
        }

        val launchOptions = obj.toString()
        Log.d("AppService", "injectLaunchParams:javascript:window._launchOption=$launchOptions")
        // Gson output is JSON, so it can be assigned directly as a JS object literal.
        evaluateJs("javascript:window._launchOption=$launchOptions")
    }

    /**
     * Config and app info are read from the shared AppletHolder on every call rather than cached
     * in this view.
     */
    private fun getMAppConfig(): AppConfig {
        return DomainCrtCache.AppletHolder.getAppConfig()
    }

    private fun getMAppInfo(): FinAppInfo {
        return DomainCrtCache.AppletHolder.getAppInfo()
    }
}
