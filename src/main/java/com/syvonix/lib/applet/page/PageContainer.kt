/*
 * Runs one applet page as a view: a pull-to-refresh layout around a frame that stacks a pooled
 * page WebView, a secondary HTML web layer, native overlay layers (input, camera, video, canvas,
 * WebRTC, map, covers, keyboard accessories), an error view and a toast. The page WebView's bridge
 * calls publish, which mostly forwards events to the service side through PageServiceBridge, and
 * invoke, which hands commands to the matching native component. Both then pass the raw call to
 * PageCallback. Results travel back to the page as evaluated JavaScript URLs. The nine-argument
 * constructor must be used, because it fills the lateinit fields before initViews builds the tree.
 * Content then arrives by one of two routes: loadContent reads an HTML file, or in subpackage mode
 * the view-ready check starts package loading and injectPageHtml inserts the page markup once.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.AppletIds
import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.extensions.doAsync
import com.syvonix.lib.applet.extensions.isNotEmptyText
import com.syvonix.lib.applet.extensions.withHtmlSuffix
import com.syvonix.lib.applet.camera.CameraLayout
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.components.cover.CoversLayout
import com.syvonix.lib.applet.cover.view.CoversManager
import com.syvonix.lib.applet.input.KeyboardInputManager
import com.syvonix.lib.applet.input.TextAreaController
import com.syvonix.lib.applet.keyboardaccessory.AutoHideFrameLayout
import com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryWindow
import com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.page.components.keyboardaccessory.KeyboardAccessoryManagerImpl
import com.syvonix.lib.applet.page.nativemap.NativeMapContainer
import com.syvonix.lib.applet.nativeview.NativeViewManager
import com.syvonix.lib.applet.webrtc.view.WebRTCContainer
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.refresh.RefreshLayout
import com.syvonix.lib.applet.page.view.webview.BaseWebViewClient
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.FinWebViewClient
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.WebViewBridge
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.store.cache.StoreManager
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.Md5Utils as MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.lib.applet.widget.ToastView
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * The JvmOverloads constructors only initialise the RefreshLayout; every lateinit field below is
 * assigned by the nine-argument constructor, which is the one that builds the page contents.
 */
class PageContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RefreshLayout(context, attrs, defStyleAttr), PageWebViewBridge.PageWebViewListener {
    private lateinit var activity: FinAppHomeActivity
    private lateinit var callback: PageCallback
    /**
     * Carries events to the service side; built from the config, this container and the event
     * listener.
     */
    private lateinit var pageEventHandler: PageServiceBridge
    lateinit var appConfig: AppConfig
        private set
    private lateinit var appService: AppService
    private lateinit var webApisManager: WebApisManager
    /**
     * Source of getPageId and the swipe listener installed on the page WebView.
     */
    private lateinit var page: PageInstance

    /**
     * Page route, possibly with a query; used as the WebView tag, as the key for the pull-down
     * setting, for file lookups and as the source of the onAppRoute query.
     */
    private lateinit var path: String

    /**
     * Reports keyboard height to the input and textarea controllers; started in initViews and
     * closed on detach.
     */
    private lateinit var keyboardHeightProvider: KeyboardHeightProvider

    /**
     * Taken from the WebView pool; the scrolling native layers are added as its children so they
     * move with the page content.
     */
    lateinit var pageWebView: PageWebView
    /**
     * Secondary web layer that stays hidden until insertHTMLWebView or a load error shows it.
     */
    lateinit var htmlWebLayout: WebViewBridge
    private lateinit var htmlWebLayoutCallback: WebViewBridge.Callback
    private lateinit var input: KeyboardInputManager
    private lateinit var textArea: TextAreaController
    private lateinit var nativeViewManager: NativeViewManager

    private lateinit var cameraLayout: CameraLayout
    private lateinit var videoPlayerContainer: VideoPlayerContainer
    private lateinit var canvasLayout: CanvasLayout
    private lateinit var webRTCLayout: WebRTCContainer
    private lateinit var mapLayout: NativeMapContainer
    private lateinit var coversManager: CoversManager
    private lateinit var scrollCoversLayout: CoversLayout
    private lateinit var fixedCoversLayout: CoversLayout

    private lateinit var keyboardAccessoryManager: KeyboardAccessoryManager
    private lateinit var toastView: ToastView
    private lateinit var errorView: ErrorView

    /**
     * Set by loadContent for reLaunch and redirectTo, then consumed at the next visited-history
     * update so the history is cleared once for the new page.
     */
    private var pendingClearHistory = false

    /**
     * One Runnable reused by every syncScrollRange call, so removeCallbacks can cancel the pending
     * poll; also cancelled on detach.
     */
    private var syncScrollRunnable: Runnable? = null

    /**
     * onAppRoute event held back while the service is not ready; flushPendingAppRouteEvent sends
     * it later.
     */
    var mOnAppRouteEvent: WebViewEvent? = null

    /**
     * Once true, no further appLaunch onAppRoute is sent from this container; it is public, so it
     * can also be set from outside.
     */
    var appLaunched = false
    /**
     * Same once-only guard, applied to reLaunch routes.
     */
    private var reLaunched = false

    /**
     * Set by loadContent. It chooses how onAppRoute is sent and is the mode reused by
     * reloadContent; while it is null, DOMContentLoaded sends no route event.
     */
    var openType: String? = null

    /**
     * Makes package loading start at most once, whichever of initViews or custom_event_viewReady
     * first finds the WebView ready.
     */
    private var viewReadyFlag = false
    /**
     * Ensures the page HTML is injected only once into the page WebView.
     */
    private var pageHtmlInjected = false

    /**
     * While true, DOMContentLoaded sends no onAppRoute, and a finished package load injects HTML
     * even if the page WebView is not visible.
     */
    var preload = false

    /**
     * Set only by the page's pageContainerState command and cleared by closePageContainer; closing
     * does nothing while it is false.
     */
    private var pageContainerShown = false

    /**
     * ERROR after showLoadError or showErrorMessage; back to NORMAL when a package load succeeds
     * and resetErrorView runs.
     */
    var status: PageStatus = PageStatus.NORMAL

    constructor(
        activity: FinAppHomeActivity,
        appConfig: AppConfig,
        appService: AppService,
        webApisManager: WebApisManager,
        page: PageInstance,
        path: String,
        onEventListener: OnEventListener,
        callback: PageCallback,
        htmlWebLayoutCallback: WebViewBridge.Callback
    ) : this(activity) {
        // Delegation to this(activity) has already run the RefreshLayout set-up. These assignments
        // must all come before initViews, which reads appConfig, path, page, activity,
        // webApisManager and htmlWebLayoutCallback.
        this.activity = activity
        this.appConfig = appConfig
        this.appService = appService
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.pageEventHandler = PageServiceBridge(appConfig, this, onEventListener)
        this.callback = callback
        this.htmlWebLayoutCallback = htmlWebLayoutCallback
        initViews()
    }

    /**
     * Receives every publish and invoke after this container's own handling, with the raw event,
     * params and id strings.
     */
    interface PageCallback {
        fun onPublish(pageContainer: PageContainer, event: String?, params: String?, viewIds: String?)
        fun onInvoke(pageContainer: PageContainer, event: String?, params: String?, callbackIds: String?)
    }

    /**
     * Called by the page WebView bridge for events bound for the service. Each recognised custom
     * event gets its own handling, and the call always ends in callback.onPublish.
     */
    override fun publish(webView: PageWebView, event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            TAG,
            "view@${webView.viewId} publish(), event=$event, params=$params, viewIds=$viewIds"
        )
        // Unknown names reach the service unchanged through the else branch.
        // custom_event_CANVAS_EVENT is consumed here with no action, so it is not forwarded, but
        // it still reaches onPublish.
        when (event) {
            "custom_event_H5_LOG_MSG" -> {
                FinAppTrace.d(TAG, params)
            }
            "custom_event_DOMContentLoaded" -> {
                FinAppTrace.d(TAG, "custom_event_DOMContentLoaded")
                // The route event needs an openType set by loadContent and is skipped for
                // preloaded pages.
                if (openType != null && !preload) {
                    notifyAppRoute()
                }
                // Send DOMContentLoaded
                sendPageEvent("DOMContentLoaded", params)
                webView.setScrollBarEnabled(false, true)
                htmlWebLayout.webView.setScrollBarEnabled(true, true)
                // Content height is now known, so the scrolling layers can be resized to the full
                // scroll range.
                syncScrollRange()
            }
            "custom_event_viewReady" -> {
                // The WebView may become ready after the check in initViews; this retries it, and
                // viewReadyFlag stops a second start.
                checkViewReady()
            }
            "custom_event_PAGE_SHARE" -> {
                // The share event is renamed to onShareAppMessage before it reaches the service.
                sendPageEvent("onShareAppMessage", params)
            }
            "custom_event_CANVAS_EVENT" -> {

            }
            "custom_event_PAGE_EVENT" -> {
                sendPageEvent(event, params)
            }
            "custom_event_getImageBase64" -> {
                // Image requests go to the event handler's loader instead of the service.
                pageEventHandler.loadImage(event, params)
            }
            else -> {
                sendPageEvent(event, params)
            }
        }
        // Runs for every event, including the ones handled above.
        callback.onPublish(this, event, params, viewIds)
    }

    /**
     * Dispatches page commands by name to the component that owns them; each component gets params
     * (a JSON string) and callbackIds so it can reply through invokeCallback. Unmatched names do
     * nothing here, but onInvoke still runs.
     */
    override fun invoke(webView: PageWebView, event: String?, params: String?, callbackIds: String?) {
        val viewId = webView.viewId
        FinAppTrace.d(
            TAG,
            "view@$viewId invoke(), event=$event, params=$params, callbackIds=$callbackIds"
        )
        when (event) {
            "getInitialRenderingCache" -> {
                getInitialRenderingCache(params, callbackIds)
            }
            "saveInitialRenderingCache" -> {
                saveInitialRenderingCache(params, callbackIds)
            }
            "updateInput" -> {
                input.updateInput(params, callbackIds)
            }
            "showKeyboard" -> {
                input.showKeyboard(params, callbackIds)
            }
            "hideKeyboard" -> {
                // No callback reply is sent for hideKeyboard.
                KeyboardUtils.hideKeyboard(activity)
            }
            "textarea_updateInput" -> {
                textArea.updateTextArea(params, callbackIds)
            }
            "textarea_showKeyboard" -> {
                textArea.showTextArea(params, callbackIds)
            }
            "insertHTMLWebView" -> {
                // Event parses the params string into a JSONObject.
                val dataParams = Event(event, params, callbackIds).param
                val src = dataParams.optString("src")
                // A missing or empty header leaves header null, so load receives no extra headers.
                // For example, header "{\"k\":\"v\"}" yields the map k → v.
                val jsonHeader = dataParams.optString("header", "")
                var header: HashMap<String, String>? = null
                // Header is a JSON object encoded as a string. Each key becomes a request header,
                // with values read through optString. A header string that is not valid JSON
                // fails the call like a failed load.
                try {
                    if (jsonHeader.isNotEmptyText()) {
                        header = HashMap()
                        val headerParams = JSONObject(jsonHeader)
                        val headerKeys = headerParams.keys()
                        headerKeys.forEach {
                            val headerContent = headerParams.optString(it)
                            header[it] = headerContent
                        }
                    }
                    // Pull-down is turned off after the load so the pull gesture does not refresh
                    // the page underneath the HTML layer; the service is then told of the
                    // insertion.
                    htmlWebLayout.load(src, header)
                    disablePullDown()
                    sendPageEvent("insertHTMLWebView", params)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    invokeCallback(callbackIds, JSONObject().apply {
                        put("errMsg", "insertHTMLWebView: faile ${t.message}")
                    }.toString())
                }
            }
            "updateHTMLWebView" -> {
                // Parses the header the same way as insertHTMLWebView, but leaves pull-down alone
                // and sends no service event; a failure reports the same errMsg text as the insert
                // branch.
                val dataParams = Event(event, params, callbackIds).param
                val src = dataParams.optString("src")
                val jsonHeader = dataParams.optString("header", "")
                var header: HashMap<String, String>? = null
                try {
                    if (jsonHeader.isNotEmptyText()) {
                        header = HashMap()
                        val headerParams = JSONObject(jsonHeader)
                        val headerKeys = headerParams.keys()
                        headerKeys.forEach {
                            val headerContent = headerParams.optString(it)
                            header[it] = headerContent
                        }
                    }
                    htmlWebLayout.load(src, header)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    invokeCallback(callbackIds, JSONObject().apply {
                        put("errMsg", "insertHTMLWebView: faile ${t.message}")
                    }.toString())
                }
            }
            "removeHTMLWebView" -> {
                // Only hides the layer; its content is not cleared, and pull-down stays off until
                // enablePullDownIfAllowed is called.
                htmlWebLayout.visibility = View.GONE
            }
            "insertCamera" -> {
                cameraLayout.requestScopeAndInsert(params, callbackIds)
            }
            "updateCamera" -> {
                cameraLayout.updateCamera(params, callbackIds)
            }
            "insertCanvas" -> {
                canvasLayout.insertCanvas(params, callbackIds)
            }
            "updateCanvas" -> {
                canvasLayout.updateCanvas(params, callbackIds)
            }
            "removeCanvas" -> {
                canvasLayout.removeCanvas(params, callbackIds)
            }
            "insertWebRTCAudio",
            "updateWebRTCAudio",
            "removeWebRTCAudio",
            "insertWebRTCVideo",
            "updateWebRTCVideo",
            "removeWebRTCVideo" -> {
                // All six WebRTC commands share one entry point, and the container handles each
                // one by its event name.
                webRTCLayout.publishEvent(event, params, callbackIds)
            }
            "updateNativeView" -> {
                nativeViewManager.updateNativeView(params, callbackIds)
            }
            "showNativeView" -> {
                nativeViewManager.showNativeView(params, callbackIds)
            }
            "hideNativeView" -> {
                nativeViewManager.hideNativeView(params, callbackIds)
            }
            "invokeNativeViewTask" -> {
                nativeViewManager.dispatchNativeViewTask(params, callbackIds)
            }
            "insertVideoPlayer" -> {
                videoPlayerContainer.insert(params, callbackIds)
            }
            "updateVideoPlayer" -> {
                videoPlayerContainer.update(params, callbackIds)
            }
            "removeVideoPlayer" -> {
                videoPlayerContainer.remove(params, callbackIds)
            }
            "operateVideoPlayer" -> {
                videoPlayerContainer.operate(params, callbackIds)
            }
            "insertScrollView" -> {
                coversManager.insertScrollView(params, callbackIds)
            }
            "updateScrollView" -> {
                coversManager.updateScrollView(params, callbackIds)
            }
            "removeScrollView" -> {
                coversManager.removeScrollView(params, callbackIds)
            }
            "insertImageView" -> {
                coversManager.insertImageView(params, callbackIds)
            }
            "updateImageView" -> {
                coversManager.updateImageView(params, callbackIds)
            }
            "removeImageView" -> {
                coversManager.removeImageView(params, callbackIds)
            }
            "insertTextView" -> {
                coversManager.insertTextView(params, callbackIds)
            }
            "updateTextView" -> {
                coversManager.updateTextView(params, callbackIds)
            }
            "removeTextView" -> {
                coversManager.removeTextView(params, callbackIds)
            }
            "removeNativeMap",
            "insertNativeMap",
            "updateNativeMap" -> {
                // This branch is reached only when event equals one of the strings above, so event
                // is non-null here and the !! cannot throw.
                mapLayout.handleEvent(event!!, params, callbackIds)
            }
            "pageContainerState" -> {
                // The page reports whether its page container is open; a missing "show" key reads
                // as false.
                pageContainerShown = Event(event, params, callbackIds).param.optBoolean("show")
            }
            "animateCoverView" -> {
                coversManager.animateCoverView(params, callbackIds)
            }
            "insertKeyboardAccessory" -> {
                // The current keyboard height is passed so an accessory can be placed above a
                // keyboard that is already open.
                keyboardAccessoryManager.insertKeyboardAccessory(keyboardHeightProvider.getKeyboardHeight(), params, callbackIds)
            }
            "updateKeyboardAccessory" -> {
                keyboardAccessoryManager.updateKeyboardAccessory(params, callbackIds)
            }
            "removeKeyboardAccessory" -> {
                keyboardAccessoryManager.removeKeyboardAccessory(params, callbackIds)
            }
        }
        // Runs for every command, matched or not.
        callback.onInvoke(this, event, params, callbackIds)
    }

    /**
     * Becoming visible is one of the triggers for page HTML injection; injectPageHtml's own guards
     * turn repeated calls into no-ops.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    /**
     * Builds the onAppRoute payload: webviewId, openType, and, when path is non-empty, the path
     * component, a query object and any referrerInfo. It then sends the payload now or holds it
     * until the service is ready.
     */
    fun notifyAppRoute() {
        val viewId = pageWebView.viewId
        val params = try {
            val json = JSONObject()
            json.put("webviewId", viewId)
            json.put("openType", openType)
            if (!TextUtils.isEmpty(path)) {
                val uri = Uri.parse(path)
                json.put("path", uri.path)
                val query = JSONObject()
                // 解析 key=value&key=value 形式的参数
                fun putQueryParams(text: String) {
                    for (pair in text.split("&").toTypedArray()) {
                        val index = pair.indexOf("=")
                        if (index > 0 && index < pair.length - 1) {
                            query.put(pair.substring(0, index), pair.substring(index + 1))
                        }
                    }
                }
                val startParams = FinAppDataSource.getStartParams()
                val launchParams = startParams?.launchParams
                val referrerInfo = startParams?.referrerInfo
                // Launch params from the start parameters take precedence over the path's query.
                // They are cleared after use, so only the first route consumes them. The fallback
                // uses the encoded query, so percent escapes stay in the values.
                if (!launchParams.isNullOrEmpty()) {
                    putQueryParams(launchParams)
                    startParams!!.launchParams = null
                } else {
                    val encodedQuery = uri.encodedQuery
                    if (!encodedQuery.isNullOrEmpty()) {
                        putQueryParams(encodedQuery)
                    }
                }
                json.put("query", query)
                // referrerInfo is likewise consumed by the first route that reads it.
                if (referrerInfo != null) {
                    json.put("referrerInfo", referrerInfo)
                    startParams!!.referrerInfo = null
                }
            }
            json.toString()
        } catch (e: JSONException) {
            // On a JSON failure the payload falls back to an empty object.
            FinAppTrace.e("Page", "onDomContentLoaded assembly params exception!")
            "{}"
        }
        // With the service ready, appLaunch and reLaunch go through once-only guards and other
        // types are sent every time. Otherwise the event is held, and for appLaunch or reLaunch
        // only if that route has not been sent yet. A newer held event replaces an older one.
        if (appService.isReady()) {
            when (openType) {
                "appLaunch" -> {
                    sendPageEventOnce("onAppRoute", params)
                }
                "reLaunch" -> {
                    sendReLaunchEventOnce("onAppRoute", params)
                }
                else -> {
                    sendPageEvent("onAppRoute", params)
                }
            }
        } else if (openType == "appLaunch") {
            if (!appLaunched) {
                mOnAppRouteEvent = WebViewEvent("onAppRoute", params, viewId)
            }
        } else if (openType == "reLaunch") {
            if (!reLaunched) {
                mOnAppRouteEvent = WebViewEvent("onAppRoute", params, viewId)
            }
        } else {
            mOnAppRouteEvent = WebViewEvent("onAppRoute", params, viewId)
        }
    }

    /**
     * Sends the held route event through the same once-only guards as notifyAppRoute. The field is
     * not reset here, so a second flush resends it for open types without a guard.
     */
    fun flushPendingAppRouteEvent() {
        mOnAppRouteEvent?.let {
            when (openType) {
                "appLaunch" -> {
                    sendPageEventOnce(it.name, it.params)
                }
                "reLaunch" -> {
                    sendReLaunchEventOnce(it.name, it.params)
                }
                else -> {
                    sendPageEvent(it.name, it.params)
                }
            }
        }
    }

    fun isHtmlWebLayoutVisible(): Boolean {
        return htmlWebLayout.visibility == View.VISIBLE
    }

    /**
     * Closes the container only if the page reported it as shown.
     */
    fun closePageContainerNow() {
        closePageContainer()
    }

    fun isPageContainerShown(): Boolean {
        return pageContainerShown
    }

    /**
     * Returns true only when a close message was sent to the page.
     */
    fun tryClosePageContainer(): Boolean {
        return closePageContainerIfShown()
    }

    /**
     * 释放键盘占位
     */
    fun releaseKeyboardHold() {
        // Makes the page WebView focusable again.
        setHoldKeyboard(false)
    }

    fun getKeyboardAccessory(tag: String): FrameLayout? {
        return keyboardAccessoryManager.findViewByTag(tag)
    }

    fun getKeyboardAccessoryItem(inputId: Long): KeyboardAccessoryWindow? {
        return keyboardAccessoryManager.findByInputId(inputId)
    }

    /**
     * Repositions every accessory window for the given input to the new keyboard height.
     */
    fun updateKeyboardAccessoryHeight(inputId: Long, height: Int) {
        keyboardAccessoryManager.repositionAll(inputId, height)
    }

    fun removeKeyboardAccessoryItem(inputId: Long) {
        return keyboardAccessoryManager.dismissAll(inputId)
    }

    /**
     * Only ever turns pull-down on, and only while the HTML layer is hidden and the config allows
     * it for this path.
     */
    fun enablePullDownIfAllowed() {
        if (isHtmlWebLayoutVisible() ||
            !appConfig.isEnablePullDownRefresh(path)
        ) {
            return
        }
        isEnabled = true
    }

    /**
     * Only in subpackage mode, this loads the packages for the page's HTML path in the background.
     * On success, on the UI thread, it hides the toast, tells the service, injects the page HTML
     * if the page is visible or preloading, and clears any error. Failures choose an error display
     * from the message.
     */
    private fun loadPackagesOnReady() {
        if (!FinAppDataSource.getSubpackageManager().isSubpackageEnabled()) {
            return
        }
        FinAppTrace.d(TAG, "onViewReady $path")
        doAsync {
            var loaded = false
            FinAppDataSource.getSubpackageManager().loadPackage(
                path.withHtmlSuffix(), object : FinCallback<List<Package>> {
                    override fun onSuccess(result: List<Package>) {
                        activity.runOnUiThread {
                            toastView.hide()
                            pageEventHandler.notifyServiceLoadPackage(result)
                            if (pageWebView.visibility == View.VISIBLE || preload) {
                                injectPageHtml()
                            }
                            resetErrorView()
                        }
                    }

                    override fun onError(code: Int, msg: String?) {
                        activity.runOnUiThread {
                            toastView.hide()
                            // Three cases: a message containing "Download failed" shows the
                            // localised download-failed text; a message equal to the
                            // page-load-failed string shows the HTML error layer; anything else
                            // shows the raw message, or an empty one if it is null.
                            if (msg?.contains("Download failed") == true) {
                                showErrorMessage(context.getString(StringRes.downloadFailedMessage))
                            } else if (msg == activity.getString(StringRes.pageLoadFailedMessage)) {
                                showLoadError()
                            } else {
                                showErrorMessage(msg.orEmpty())
                            }
                        }
                    }

                    override fun onProgress(percent: Int, msg: String?) {
                        // Only the first progress callback posts the loading toast; later
                        // callbacks and the percent value are ignored.
                        if (!loaded) {
                            loaded = true
                            activity.runOnUiThread {
                                toastView.show(
                                    true,
                                    "{\"title\":\"${activity.getString(StringRes.loadingTitle)}\"}"
                                )
                            }
                        }
                    }
                })
        }
    }

    fun showToast(isLoading: Boolean, params: String?) {
        toastView.show(isLoading, params)
    }

    fun pauseVideoPlayer() {
        videoPlayerContainer.pause()
    }

    fun resumeVideoPlayer() {
        videoPlayerContainer.resume()
    }

    fun hideWebRTCLayout() {
        webRTCLayout.visibility = View.GONE
    }

    fun showWebRTCLayout() {
        webRTCLayout.visibility = View.VISIBLE
    }

    fun isErrorStatus(): Boolean {
        return status == PageStatus.ERROR
    }

    /**
     * 发布到 WebView
     */
    fun publishToPageWebView(event: String?, params: String?) {
        val finalParams = String.format(
            "javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params
        )
        pageWebView.loadJavaScript(finalParams)
    }

    /**
     * 发布到 HtmlWebView
     */
    fun publishToHtmlWebView(event: String, params: String) {
        val finalParams = String.format(
            "javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params
        )
        htmlWebLayout.webView.loadJavaScript(finalParams)
    }

    /**
     * 更新输入框参数
     */
    fun updateInputParams(params: String) {
        input.updateInput(params)
    }

    /**
     * The single-line input's selection wins; the textarea's range is used only when the input has
     * none.
     */
    fun getSelectedTextRange(): Pair<Int, Int>? {
        return input.getSelection() ?: textArea.getSelectionRange()
    }

    /**
     * callbackIds and result are both inserted without quotes, so each must already be valid
     * JavaScript (an id literal and JSON text).
     */
    fun invokeCallback(callbackIds: String?, result: String?) {
        val params = String.format(
            "javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)",
            callbackIds, result
        )
        pageWebView.loadJavaScript(params)
    }

    /**
     * Both arguments must be non-null; the !! throws a NullPointerException otherwise.
     */
    fun invokeNativeView(params: String?, callback: ICallback?) {
        nativeViewManager.invokeNativeViewTask(params!!, callback!!)
    }

    /**
     * Returns the page instance's id, not the page WebView's viewId.
     */
    fun getPageId(): Int {
        return page.webViewId
    }

    /**
     * Clears the tags and destroys both WebViews. The HTML layer first gets a pageonunload event
     * so its page can react before it is destroyed. Then the toast, the keyboard-height provider
     * and any pending scroll sync are released.
     */
    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pageWebView.tag = null
        pageWebView.destroy()
        htmlWebLayout.webView.run {
            publishToHtmlWebView("pageonunload", "{}")
            tag = null
            destroy()
        }
        toastView.release()
        keyboardHeightProvider.close()
        cancelSyncScrollIfExists()
    }

    /**
     * Builds the view tree. The pooled WebView must exist before the layers are added to it,
     * CoversManager needs the five native views created before it, and the RefreshLayout header
     * and content are assigned last.
     */
    fun initViews() {
        // Initial pull-down state from the config; the scroll listener below then toggles it using
        // this captured value.
        val enablePullDownRefresh = appConfig.isEnablePullDownRefresh(path)
        isEnabled = enablePullDownRefresh
        setOnRefreshListener(object : RefreshLayout.OnRefreshListener {
            override fun onRefresh(manual: Boolean) {
                FinAppTrace.d(TAG, "start onPullDownRefresh")
                val params = JSONObject()
                params.put("webViewId", pageWebView.viewId)
                // refreshType is "manual" for a user-driven refresh and empty otherwise.
                params.put("refreshType", if (manual) "manual" else "")
                sendPageEvent("onPullDownRefresh", params.toString())
            }
        })

        // Drawing order follows the addView calls on this frame: page WebView, input layer,
        // keyboard-accessory pane, fixed covers, HTML layer, error view, and the toast on top.
        val pageFrame = FrameLayout(activity)

        pageWebView = FinAppDataSource.getWebViewPool().obtainPageWebView()
        // Registering this container as the listener routes the WebView's publish and invoke calls
        // here.
        pageWebView.pageWebViewBridge.setListener(this)
        pageWebView.tag = path

        pageWebView.setWebViewClient(FinWebViewClient(appConfig, object : BaseWebViewClient.Callback {
            override fun onPageFinished(webView: WebView, url: String) {
                syncScrollRange()
            }

            override fun onPageStarted(webView: WebView, url: String) {

            }

            override fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
                FinAppTrace.d(TAG, "doUpdateVisitedHistory url : $url")
                // The history is cleared on the first update after a reLaunch or redirectTo load,
                // then the flag is reset so later navigation keeps its history.
                if (pendingClearHistory) {
                    pageWebView.clearHistory()
                    pendingClearHistory = false
                }
            }

            override fun onReceivedError(view: WebView?, url: String?, isForMainFrame: Boolean, error: String?) {
                FinAppTrace.d(TAG, "pageWebView webViewClient onReceivedError : $url, $isForMainFrame, $error")
            }
        }))
        pageWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return if (consoleMessage != null) {
                    val line = consoleMessage.lineNumber()
                    val message = consoleMessage.message()
                    val level = consoleMessage.messageLevel()
                    val id = consoleMessage.sourceId()
                    // A console error while the page has not loaded successfully triggers
                    // reloadContent, and every such error can trigger another reload. The reload
                    // does nothing when openType is null or subpackage mode is on.
                    if (level == ConsoleMessage.MessageLevel.ERROR) {
                        FinAppTrace.d(
                            TAG,
                            "onConsoleMessage $line, $message, $level, $id, ${pageWebView.isLoadSuccess()}, ${pageWebView.isViewReady()}"
                        )
                        if (!pageWebView.isLoadSuccess()) {
                            reloadContent()
                        }
                    }
                    super.onConsoleMessage(consoleMessage)
                } else {
                    FinAppTrace.d(TAG, "onConsoleMessage $consoleMessage")
                    super.onConsoleMessage(consoleMessage)
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
        })
        pageWebView.setOnScrollListener(object : FinWebView.OnScrollListener {

            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                // Pull-down works only while the page is scrolled to the very top and the config
                // allowed it at creation; any scroll away from the top disables it.
                isEnabled = t == 0 && enablePullDownRefresh
            }
        })
        pageWebView.setSwipeListener(page)
        pageWebView.setOnPassivityTouchListener(object : PageWebView.PassivityTouchListener {
            // Tracks whether the page WebView itself received this gesture's ACTION_DOWN; it is
            // reset before each down. The first up, cancel or move after such a down hides the
            // keyboard of a focused EditText, once per gesture.
            private var downSeen = false

            override fun beforeTouchEvent(ev: MotionEvent?) {
                if (ev?.action == MotionEvent.ACTION_DOWN) {
                    downSeen = false
                }
            }

            override fun onTouchEvent(ev: MotionEvent?) {
                when (ev?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downSeen = true
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_MOVE -> {
                        if (downSeen) {
                            //如果焦点在EditText控件上，则隐藏键盘
                            val view = activity.currentFocus
                            if (view != null && view is EditText) {
                                KeyboardUtils.hideKeyboard(view.context)
                            }
                            downSeen = false
                        }
                    }
                }
            }

            override fun afterTouchEvent(ev: MotionEvent?) {

            }
        })

        // On Android Q and later, force dark is enabled only when the system theme is dark and the
        // app config enables dark mode; otherwise it is forced off. Older versions are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isNightMode = ThemeUtils.getThemeMode(activity) == "dark"
            val darkMode = appConfig.darkMode
            if (isNightMode && darkMode) {
                pageWebView.isForceDarkAllowed = true
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                pageWebView.isForceDarkAllowed = false
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }

        pageFrame.addView(pageWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A pooled WebView may already be ready, so the check runs immediately instead of waiting
        // for custom_event_viewReady.
        checkViewReady()

        /* Start build page covers */
        val inputFrame = FrameLayout(activity)
        pageFrame.addView(inputFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The input and textarea controllers share one overlay above the WebView and both follow
        // keyboard height changes.
        input = KeyboardInputManager(activity, this, inputFrame)
        textArea = TextAreaController(activity, this, inputFrame)
        keyboardHeightProvider = KeyboardHeightProvider(activity)
        keyboardHeightProvider.addObserver(input)
        keyboardHeightProvider.addObserver(textArea)
        keyboardHeightProvider.start()

        // Layers added as children of the page WebView scroll with its content; the input layer,
        // accessory pane and fixed covers sit on pageFrame and stay in place.
        val native = FrameLayout(activity)
        pageWebView.addView(native)
        nativeViewManager = NativeViewManager(activity, this, native)

        cameraLayout = CameraLayout(activity)
        cameraLayout.id = AppletIds.cameraLayout
        cameraLayout.init(this, appConfig)
        pageWebView.addView(cameraLayout)

        videoPlayerContainer = VideoPlayerContainer(context)
        videoPlayerContainer.init(this, appConfig)
        pageWebView.addView(videoPlayerContainer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        canvasLayout = CanvasLayout(activity)
        canvasLayout.setPageCore(this)
        pageWebView.addView(canvasLayout, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        webRTCLayout = WebRTCContainer(activity, this)
        pageWebView.addView(webRTCLayout)

        mapLayout = NativeMapContainer(activity, this)
        mapLayout.visibility = View.GONE
        pageWebView.addView(mapLayout, MATCH_PARENT, Int.MAX_VALUE)

        val keyboardAccessoryPan = AutoHideFrameLayout(activity)
        keyboardAccessoryPan.visibility = View.GONE
        pageFrame.addView(keyboardAccessoryPan, MATCH_PARENT, MATCH_PARENT)
        keyboardAccessoryManager = KeyboardAccessoryManagerImpl(this, keyboardAccessoryPan)

        scrollCoversLayout = CoversLayout(activity)
        scrollCoversLayout.visibility = View.GONE
        pageWebView.addView(scrollCoversLayout)
        fixedCoversLayout = CoversLayout(activity)
        fixedCoversLayout.visibility = View.GONE
        pageFrame.addView(fixedCoversLayout, MATCH_PARENT, MATCH_PARENT)

        // CoversManager receives camera, native-view, video, accessory-pane and map views in this
        // order.
        val nativeViewList = ArrayList<View>()
        nativeViewList.add(cameraLayout)
        nativeViewList.add(native)
        nativeViewList.add(videoPlayerContainer)
        nativeViewList.add(keyboardAccessoryPan)
        nativeViewList.add(mapLayout)
        coversManager =
            CoversManager(this, scrollCoversLayout, fixedCoversLayout, nativeViewList)
        /* End build page covers */

        htmlWebLayout = WebViewBridge(context, appConfig, webApisManager, pageWebView, htmlWebLayoutCallback)
        // Hidden until insertHTMLWebView or showLoadError makes it visible.
        htmlWebLayout.visibility = View.GONE
        pageFrame.addView(htmlWebLayout, MATCH_PARENT, MATCH_PARENT)

        errorView = ErrorView(activity)
        errorView.visibility = View.GONE
        errorView.setCallback(object : ErrorView.Callback {
            override fun onRetry() {
                // Retry reruns loadContent with the last open type.
                reloadContent()
            }
        })
        pageFrame.addView(errorView, MATCH_PARENT, MATCH_PARENT)

        toastView = ToastView(context, appConfig)
        pageFrame.addView(toastView, MATCH_PARENT, MATCH_PARENT)

        // Hands the built frame to RefreshLayout as its content, under the default pull header.
        header = DefaultRefreshHeader(context)
        content = pageFrame
        // Tells the subpackage manager that a page for this path now exists.
        FinAppDataSource.getSubpackageManager().onPageCreated(path)
    }

    fun closePageContainerIfShown(): Boolean {
        if (pageContainerShown) {
            closePageContainer()
            return true
        }
        return false
    }

    /**
     * The cache key is the MD5 of appId + "render-cache:" + path; for appId "a1" and path
     * "pages/index" it hashes "a1render-cache:pages/index". The cached data, or null if none, is
     * published to the page before the ok callback. A missing path or null params (parsed as "",
     * which is not valid JSON) gives the fail callback. The nested try exists because put declares
     * JSONException, and the literal string is the last fallback.
     */
    private fun getInitialRenderingCache(params: String?, callbackIds: String?) {
        FinAppTrace.d(TAG, "getInitialRenderingCache params : $params")
        val paramDataStr = params ?: ""
        try {
            val paramsJSON = JSONObject(paramDataStr)
            val path = paramsJSON.getString("path")
            val cacheKey = MD5Utils.getMD5String(appConfig.appId + "render-cache:" + path)
            val cache =
                StoreManager.getRenderingCacheStore().get(cacheKey) as RenderingCache?
            publishToPageWebView("onInitialRenderingCacheReady", cache?.data)
            invokeCallback(
                callbackIds, JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallback(
                    callbackIds,
                    JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString()
                )
            } catch (e: JSONException) {
                e.printStackTrace()
                invokeCallback(callbackIds, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Requires both path and data strings and stores under the same key scheme as
     * getInitialRenderingCache, so a later get for the same appId and path finds this data.
     */
    private fun saveInitialRenderingCache(params: String?, callbackIds: String?) {
        FinAppTrace.d(TAG, "saveInitialRenderingCache params : $params")
        val paramDataStr = params ?: ""
        try {
            val paramsJSON = JSONObject(paramDataStr)
            val path = paramsJSON.getString("path")
            val data = paramsJSON.getString("data")
            val cacheKey = MD5Utils.getMD5String(appConfig.appId + "render-cache:" + path)
            val cache = RenderingCache(cacheKey, data)
            StoreManager.getRenderingCacheStore().put(cache)
            invokeCallback(
                callbackIds, JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallback(
                    callbackIds,
                    JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString()
                )
            } catch (e: JSONException) {
                e.printStackTrace()
                invokeCallback(callbackIds, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Builds the source directory from the store name, framework version and appId; injectPageHtml
     * is its only user, while loadContent uses the config's source path instead.
     */
    private fun getSourceDir(): File {
        val info: FinAppInfo = FinAppDataSource.getFinAppInfo()
        return StorageUtil.getMiniAppSourceDir(
            activity,
            info.finStoreConfig.storeName,
            info.frameworkVersion,
            info.appId
        )
    }

    /**
     * Resizes the scrolling covers and WebRTC layer to the WebView's full scroll range so they
     * span the whole content. The first check runs at once, then up to five more follow at 500 ms
     * intervals, stopping early once the range exceeds the view height. After the counter has
     * reached 6, later calls run the check once with no repeats.
     */
    private fun syncScrollRange() {
        val runnable = {
            val scrollRange = pageWebView.computeVerticalScrollRange()
            val height = pageWebView.height
            FinAppTrace.d(TAG, "syncWebViewScrollRangeToCoverViews : $scrollRange, ${pageWebView.contentHeight}, $height")
            if (scrollRange > height) {
                // Both the minimum height and the layout height are set to the scroll range.
                scrollCoversLayout.minimumHeight = scrollRange
                scrollCoversLayout.layoutParams.height = scrollRange
                webRTCLayout.minimumHeight = scrollRange
                webRTCLayout.layoutParams.height = scrollRange
                cancelSyncScrollIfExists()
            }
        }
        // Removes any pending poll so that only one chain of checks runs.
        cancelSyncScrollIfExists()
        var syncPassCount = 0
        // The Runnable is created once and reused, so it captures the syncPassCount counter of
        // the first call only. Later calls reset their own local counter, which the reused
        // Runnable never reads.
        if (syncScrollRunnable == null) {
            syncScrollRunnable = Runnable {
                syncPassCount += 1
                runnable()
                if (syncPassCount < 6) postDelayed(syncScrollRunnable!!, 500L)
            }
        }
        post(syncScrollRunnable!!)
    }

    private fun cancelSyncScrollIfExists() {
        syncScrollRunnable?.let { removeCallbacks(it) }
    }

    fun disablePullDown() {
        isEnabled = false
    }

    /**
     * The flag is set before sending, so appLaunch onAppRoute goes out at most once per container.
     */
    private fun sendPageEventOnce(event: String, params: String) {
        if (!appLaunched) {
            appLaunched = true
            sendPageEvent(event, params)
        }
    }

    private fun sendReLaunchEventOnce(event: String, params: String) {
        if (!reLaunched) {
            reLaunched = true
            sendPageEvent(event, params)
        }
    }

    /**
     * Every service-bound event carries the page WebView's viewId.
     */
    private fun sendPageEvent(event: String?, params: String?) {
        pageEventHandler.notifySubscribeHandler(event, params, pageWebView.viewId)
    }

    /**
     * Starts package loading at most once; if the view is not ready yet, a later call retries.
     */
    private fun checkViewReady() {
        if (viewReadyFlag) {
            return
        }
        if (pageWebView.isViewReady()) {
            viewReadyFlag = true
            loadPackagesOnReady()
        }
    }

    private fun reloadContent() {
        // Does nothing until loadContent has set an open type.
        openType?.let { loadContent(it) }
    }

    private fun resetErrorView() {
        status = PageStatus.NORMAL
        errorView.setTitle("")
        errorView.visibility = View.GONE
    }

    /**
     * Sends closePageContainer to the page with null params and clears the flag, so repeat calls
     * do nothing until the page reports the container shown again.
     */
    private fun closePageContainer() {
        if (!pageContainerShown) {
            return
        }
        // Close PageContainer
        publishToPageWebView("closePageContainer", null)
        pageContainerShown = false
    }

    /**
     * Shows the HTML layer with the page DomainChecker builds for a LEGAL result, marks the page
     * as ERROR, turns pull-down off and hides the loading toast.
     */
    private fun showLoadError() {
        status = PageStatus.ERROR
        htmlWebLayout.visibility = View.VISIBLE
        htmlWebLayout.webView.loadUrl(DomainChecker.illegalDomainUrl(DomainCheckResult.LEGAL))
        disablePullDown()
        toastView.hide()
    }

    /**
     * Shows the native error view over the page; resetErrorView hides it again.
     */
    private fun showErrorMessage(message: String) {
        status = PageStatus.ERROR
        errorView.setTitle(message)
        errorView.visibility = View.VISIBLE
    }

    fun loadContent(openType: String) {
        // openType is stored first, so reloadContent and the route logic can use it even in
        // subpackage mode, where no file is loaded here.
        this.openType = openType
        if (FinAppDataSource.getSubpackageManager().isSubpackageEnabled()) {
            return
        }
        // Only the path component is used, so "pages/index.html?id=3" reads pages/index.html. The
        // base URL ends with a separator so relative resources resolve inside the source
        // directory.
        val pagePath = Uri.parse(path).path ?: path
        val sourceDir = appConfig.getMiniAppSourcePath(context)
        val baseUrl = "${FileUtil.getDirPath(sourceDir)}${File.separator}"
        val pageFile = File(sourceDir, pagePath)
        if (pageFile.exists()) {
            val pageHtml = FileUtil.readContent(pageFile)
            FinAppTrace.d(TAG, "loadContent $pageWebView, BaseURL: $baseUrl, ${pageHtml.length}")
            // The flag is set before loading so the history update caused by this load clears the
            // history; the HTML layer is told to clear its history as well.
            if (openType == "reLaunch" || openType == "redirectTo") {
                pendingClearHistory = true
            }
            pageWebView.loadDataWithBaseURL(baseUrl, pageHtml, "text/html", "UTF-8", null)
            if (openType == "reLaunch" || openType == "redirectTo") {
                htmlWebLayout.setNeedClearWebViewHistory(true)
            }
        } else {
            // A missing page file shows the HTML error layer instead.
            showLoadError()
        }
    }

    fun hideToast() {
        toastView.hide()
    }

    /**
     * 用于获取 htmlWebView 中当前 webView 实例的 url
     */
    fun getHtmlWebViewUrl(): String? {
        if (isHtmlWebLayoutVisible()) {
            return htmlWebLayout.getUrl()
        } else {
            return null
        }
    }

    fun getHtmlWebViewUserAgent(): String? {
        if (isHtmlWebLayoutVisible()) {
            return htmlWebLayout.getUserAgent()
        } else {
            return null
        }
    }

    /**
     * Holding the keyboard makes the page WebView unfocusable so taps on it cannot take focus from
     * the active input. The delayed block only logs which view has focus 500 ms later.
     */
    fun setHoldKeyboard(holdKeyboard: Boolean) {
        FinAppTrace.d(
            TAG, "setHoldKeyboard hold=$holdKeyboard"
        )
        pageWebView.isFocusable = !holdKeyboard
        pageWebView.isFocusableInTouchMode = !holdKeyboard
        postDelayed({
            if (activity.currentFocus != null) {
                FinAppTrace.d(
                    TAG, "setHoldKeyboard currentFocus=${activity.currentFocus!!::class.java.name}"
                )
            }
        }, 500L)
    }

    enum class PageStatus {
        NORMAL, ERROR
    }

    /**
     * Runs only in subpackage mode, once, after the WebView is ready and when the page's HTML file
     * exists. A missing file returns without setting the flag, so later calls retry. The file text
     * is wrapped as {"content": ...} by JSONObject, which escapes it for the JavaScript call that
     * inserts it into the document head.
     */
    fun injectPageHtml() {
        if (!FinAppDataSource.getSubpackageManager().isSubpackageEnabled()) {
            FinAppTrace.d(TAG, "injectPageHtml $path ${FinAppDataSource.getSubpackageManager().isSubpackageEnabled()}")
            return
        }
        if (pageHtmlInjected) {
            FinAppTrace.d(TAG, "injectPageHtml $path $pageHtmlInjected")
            return
        }
        if (!pageWebView.isViewReady()) {
            FinAppTrace.d(TAG, "injectPageHtml $path ${pageWebView.isViewReady()}")
            return
        }
        val sourceDir = getSourceDir()
        val jsFile = File(sourceDir, path.withHtmlSuffix())
        if (!jsFile.exists()) {
            return
        }
        val jsCode = "javascript:window.injectHtml(document.head, ${JSONObject().put("content", jsFile.readText())})"
        FinAppTrace.d(TAG, "injectPageHtml ${path.withHtmlSuffix()} $jsCode")
        pageWebView.loadJavaScript(jsCode)
        pageHtmlInjected = true
    }

    companion object {
        /**
         * Log tag for every trace in this class.
         */
        private const val TAG = "PageCore"
    }
}
