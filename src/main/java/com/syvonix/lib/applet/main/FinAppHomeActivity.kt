/*
 * Runs one applet. onCreate reads the applet info and SDK config from the intent, registers itself
 * with AppletHolder and the process-wide holders, and stacks the pages layer, error view and
 * loading view. It then syncs unless the start failed. The first successful sync calls
 * launchApplet, which builds the config, domain checker, API managers, service view and
 * PageManager. With subpackages, the first page waits for onPackagesReady. Because pageManager
 * marks the launch, lifecycle calls reach the managers only afterwards. Page events from the
 * service and web layers pass through onPageEvent.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.crash.AppletExceptionHandler
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.download.FinAppSyncManager
import com.syvonix.lib.applet.extensions.withHtmlSuffix
import com.syvonix.lib.applet.filestore.ReportEventStoreManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.ipc.callback.AppletIpcCallback
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingView
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageInstance
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.servicehost.ServiceView
import com.syvonix.lib.applet.subpackage.PackageManager
import org.json.JSONObject

/**
 * The applet container. Started by the store (AppletIpcClient.startApplet) with the applet's
 * FinAppInfo once its framework and package are on the device: it unzips the package into the
 * applet's folder (FinAppSyncManager), reads its app.json (AppConfig), starts the JS service
 * (ServiceView, whose bridge calls ApisManager routes to the API classes) and opens the first page
 * (PageManager). Page events of the service (navigateTo, showToast, ...) come to onPageEvent.
 */
class FinAppHomeActivity : FinAppBaseActivity(), OnEventListener {

    /**
     * Set in launchApplet, and again by a recreate. Reading it earlier throws, as with any
     * lateinit.
     */
    lateinit var mAppConfig: AppConfig

    /**
     * Built in onCreate from the applet's package list. onSubpackagesLoad later replaces that
     * list.
     */
    internal lateinit var packageManager: PackageManager

    /**
     * Created in launchApplet. Callers that reach the service (subscribeHandler, notify...
     * methods) need the applet launched first.
     */
    internal lateinit var serviceView: ServiceView

    /**
     * The service view also serves as the applet's AppService, read through
     * AppletHolder.appletService.
     */
    internal val appService: AppService
        get() = serviceView

    lateinit var apisManager: ApisManager

    lateinit var webApisManager: WebApisManager

    /**
     * Null until launchApplet. isLaunched and every page-related path check it.
     */
    var pageManager: PageManager? = null

    /**
     * Null before launch. AppletHolder.domainChecker reads it through the bound activity.
     */
    var domainChecker: DomainChecker? = null

    private lateinit var pagesLayout: FrameLayout

    private lateinit var loadingView: FinAppletLoadingView

    private lateinit var errorView: ErrorView

    /** The host's native views: type -> class name. */
    val registerNativeViews: Map<String, String>?
        get() = FinAppClient.nativeViewManager.getRegisterViews().mapValues { it.value.name }

    /** The SDK's own native views the host supplied (camera, live-player, live-pusher): tag -> class name. */
    val innerRegisterNativeViews: Map<String, String>?
        get() = FinAppClient.nativeViewManager.getInnerRegisterViews()

    /**
     * The getter is renamed to topPage() for Java, because getCurrentPage() below already has the
     * default getter's JVM signature.
     */
    val currentPage: PageInstance?
        @JvmName("topPage") get() = pageManager?.getTopPage()

    val buttonContainer: RelativeLayout?
        get() = currentPage?.buttonContainer

    /**
     * True from the moment launchApplet assigns PageManager. It gates every call into the
     * lifecycle-aware managers.
     */
    private val isLaunched: Boolean
        get() = pageManager != null

    /** Set once the intent held an applet (mFinAppInfo is set). */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mGson comes from the base class. A missing extra gives null, and the check below then
        // finishes the activity.
        val appInfo = intent.getStringExtra(AppletIpcClient.EXTRA_APP_INFO)?.let { mGson.fromJson(it, FinAppInfo::class.java) }
        // The intent's config wins; without it, the client's current config is used.
        val finAppConfig = intent.getSerializableExtra(AppletIpcClient.EXTRA_APP_CONFIG) as? FinAppConfig
            ?: FinAppClient.finAppConfig
        // Finishing here leaves started false, so onStart to onDestroy skip the holder and
        // lifecycle calls for this instance.
        if (appInfo == null || finAppConfig == null) {
            FinAppTrace.e(TAG, "started without applet info or SDK config")
            finish()
            return
        }
        mFinAppInfo = appInfo
        mFinAppConfig = finAppConfig
        // Set only after mFinAppInfo is assigned, because later lifecycle methods read mAppId when
        // it is true.
        started = true
        // The package list must be in place before anything asks hasPackages, which launchApplet
        // and AppletHolder.isSubpackageMode do.
        packageManager = PackageManager(this).also { it.packages = appInfo.packages }
        // Bound before the sync starts, so AppletHolder readers and AppletIpcClient find this
        // activity by its appId.
        AppletHolder.bind(this)
        FinAppProcessClient.setAppletProcessActivity(this)
        AppletExceptionHandler.setCurrentActivity(this)
        FinAppClient.appletLifecycleCallback.onCreate(mAppId)
        // Needs mFinAppInfo, set above, to find the organisation's groupId.
        loadDomainCrts()
        // The applet's task shows its title and icon.
        ImageLoader.get(this).load(appInfo.appAvatar, TaskIconCallback(this, appInfo.appTitle.orEmpty()))

        // Layer order from bottom to top: pages, error view, loading view. The service view is
        // later inserted below all of them.
        val root = FrameLayout(this)
        pagesLayout = FrameLayout(this)
        root.addView(pagesLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        errorView = ErrorView(this)
        errorView.visibility = View.GONE
        errorView.setCallback(object : ErrorView.Callback {
            override fun onRetry() {
                errorView.visibility = View.GONE
                // Retry hides the error and runs the whole sync again.
                syncApp()
            }
        })
        root.addView(errorView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        loadingView = FinAppletLoadingView(this)
        root.addView(loadingView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        // A container started for a failed start only stands for the applet; there is nothing to load.
        if (!intent.getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, false)) {
            syncApp()
        }
    }

    /** The organisation's domain certificates as the store saved them. */
    private fun loadDomainCrts() {
        // Without a groupId nothing is loaded, and DomainCrtCache keeps whatever certificates it
        // already held.
        val groupId = mFinAppInfo.groupId ?: return
        try {
            // A null store result counts as an empty list, which makes
            // DomainCrtCache.getDomainCrtManager return null.
            DomainCrtCache.updateDomainCrts(ReportEventStoreManager.getOrganStore(groupId).getAll().orEmpty())
        } catch (e: Exception) {
            // A failure is only logged; the applet still starts.
            FinAppTrace.e(TAG, "load domain certificates failed: ${e.message}")
        }
    }

    /** Unzips the applet (if its files changed) and opens it; a failed unzip shows the error view. */
    override fun syncApp() {
        // Info saved through AppletIpcClient (for example a newer version) wins over the info this
        // activity was started with.
        val appInfo = AppletIpcClient.getAppletInfo(mAppId) ?: mFinAppInfo
        FinAppSyncManager().syncApplet(this, appInfo, false, object : FinAppSyncManager.SyncCallback {
            override fun onResult(success: Boolean) {
                // A finishing container ignores the sync result.
                if (isFinishing) return
                if (success) {
                    mFinAppInfo = appInfo
                    // Later successful syncs (a retry or a new version) only swap mFinAppInfo;
                    // launchApplet runs once per activity instance.
                    if (!isLaunched) launchApplet()
                } else {
                    // false marks this as a first attempt rather than a retry.
                    onDownloadAppletFailure(false)
                }
            }
        })
    }

    private fun launchApplet() {
        // AppConfig comes first because PageManager and launchStartPage read it.
        mAppConfig = AppConfig(mFinAppInfo, this)
        // Reads info["finStoreApp"]["appRuntimeDomain"] as a JSON string. A missing key or a wrong
        // type at either step gives a null runtime domain.
        val runtimeDomain = ((mFinAppInfo.info?.get("finStoreApp") as? Map<*, *>)?.get("appRuntimeDomain") as? String)
            ?.let { gSon.fromJson(it, AppRuntimeDomain::class.java) }
        // Only released applets are held to their domain lists.
        domainChecker = DomainChecker(runtimeDomain, mFinAppInfo.appType != "release")
        // The managers and the service view are built in this order because ServiceView takes
        // apisManager, and PageManager takes both webApisManager and serviceView.
        apisManager = ApisManager(this, this)
        webApisManager = WebApisManager(this)
        serviceView = ServiceView(this, this, apisManager)
        (pagesLayout.parent as ViewGroup).addView(serviceView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val pages = PageManager(this, pagesLayout, mAppConfig, webApisManager, serviceView)
        // From here on isLaunched is true.
        pageManager = pages
        // Launch params go in before the service HTML or package JS is loaded.
        serviceView.injectLaunchParams(mFinAppInfo.startParams)
        if (packageManager.hasPackages) {
            // The service starts once the start page's packages are ready (AppService.release),
            // and the first page opens then (onPackagesReady).
            packageManager.initPackages()
        } else {
            serviceView.loadServiceHtml()
        }
        // The managers' onCreate runs after the service load has been started, whichever path was
        // taken.
        apisManager.onCreate()
        webApisManager.onCreate()
        // Without subpackages, the first page opens and the loading view hides right away. With
        // subpackages, onPackagesReady does both later.
        if (!packageManager.hasPackages) {
            launchStartPage()
            loadingView.visibility = View.GONE
        }
    }

    /** The start params' page, else the root page, else (subpackages) the app package's first page. */
    private fun launchStartPage() {
        // A blank pageURL counts as no start page.
        val startPage = mFinAppInfo.startParams?.pageURL?.takeIf { it.isNotBlank() }
        // When app.json names no root, the first page listed by the app package is used, with the
        // .html suffix added.
        val rootPath = mAppConfig.rootPath.ifBlank { packageManager.findAppPackage()?.pages?.firstOrNull().withHtmlSuffix() }
        // Example: a start pageURL of "/pages/a?x=1" launches "pages/a.html?x=1". Without a start
        // page, rootPath is launched.
        pageManager?.launch(startPage?.let { pageUrl(it) } ?: rootPath)
    }

    /** "/pages/a?x=1" -> "pages/a.html?x=1", the form the pages are loaded under. */
    private fun pageUrl(url: String): String {
        // The "" default means a URL with no "?" has no query. A trailing "?" also gives "", so
        // the result carries no "?".
        val query = url.substringAfter("?", "")
        // The leading "/" is dropped after the suffix is added, so "/pages/b" and "pages/b" map to
        // the same page path.
        val path = url.substringBefore("?").withHtmlSuffix().removePrefix("/")
        return if (query.isEmpty()) path else "$path?$query"
    }

    /**
     * Ticked when the start page's packages are in (the load monitor of ServiceView): the app
     * package's app.json is there now, so the config is read from it and the first page opens.
     */
    fun onPackagesReady() {
        // The loading view hides on every call, even when nothing else is done.
        loadingView.visibility = View.GONE
        // Returns when pages already exist, so the first page opens once. A null pageManager
        // counts as 1, which also returns before launch.
        if ((pageManager?.getPageCount() ?: 1) > 0) return
        // app.json is read only if it exists as a file; otherwise initConfig gets null.
        mAppConfig.initConfig(this, mAppConfig.getLocalFile(this, "app.json").takeIf { it.isFile }?.readText())
        launchStartPage()
    }

    /**
     * Also reached from AppletIpcClient.notifyStartFailed on the UI thread. The error is shown
     * above the pages, and the loading view is hidden.
     */
    internal fun showError(message: String) {
        loadingView.visibility = View.GONE
        errorView.setTitle(message)
        errorView.visibility = View.VISIBLE
    }

    override fun onDownloadAppletFailure(retry: Boolean) {
        // The retry flag does not change the message.
        showError(getString(StringRes.downloadFailedMessage))
    }

    override fun onDownloadAppletSuccess(appInfo: FinAppInfo, retry: Boolean) {
        // Saved first, so that the syncApp below picks up this info through
        // AppletIpcClient.getAppletInfo.
        AppletIpcClient.saveAppletInfo(appInfo.appId, gSon.toJson(appInfo), false, false)
        errorView.visibility = View.GONE
        syncApp()
    }

    /** A newer version: a forced one is applied at once, any other when the applet asks (applyUpdate). */
    override fun onGetAppletInfoSuccess(appInfo: FinAppInfo, forced: Boolean, isCached: Boolean) {
        // Saved even when not forced, so that a later applyUpdate (onApplyUpdate) finds it.
        AppletIpcClient.saveAppletInfo(appInfo.appId, gSon.toJson(appInfo), false, false)
        if (forced) onApplyUpdate()
    }

    override fun onGetAppletInfoFailure(forced: Boolean, title: String, message: String) {
        // A failed check blocks the applet only when the update was forced; otherwise the current
        // version keeps running.
        if (forced) showError("$title\n$message")
    }

    override fun receiveValue(callback: ValueCallback<String>) {
        // The URL and user agent JSON of getCurrentWebViewURL is what the callback receives.
        getCurrentWebViewURL { callback.onReceiveValue(it) }
    }

    override fun capturePicture(): Bitmap? = currentPage?.captureScreenshot(false)

    /** Another applet navigated back to its caller: this one closes so the caller shows. */
    override fun onNavigateBackApp(targetAppId: String?) {
        finish()
    }

    override fun serviceSubscribeCallbackHandler(eventName: String?, params: String?, callbackId: Int, callback: ValueCallback<String>) {
        // The callbackId is passed where the service expects a view id.
        serviceView.subscribeHandlerWithCallback(eventName, params, callbackId, callback)
    }

    override fun webSubscribeCallbackHandler(eventName: String?, params: String?, callbackId: Int, callback: ValueCallback<String>) {
        // With no current page, the callback is never called.
        currentPage?.sendSubscribeCallback(eventName, params, callbackId, callback)
    }

    override fun onSubpackagesLoad(appInfo: FinAppInfo) {
        // Replaces the list that hasPackages and package loading read.
        packageManager.packages = appInfo.packages
    }

    /** The current page's html layer: {"url": ..., "userAgent": ...}. */
    fun getCurrentWebViewURL(callback: ValueCallback<String?>) {
        val page = currentPage
        // org.json drops a key whose value is null, so with no page the result is "{}".
        callback.onReceiveValue(
            JSONObject().put("url", page?.htmlWebViewUrl).put("userAgent", page?.htmlWebViewUserAgent).toString()
        )
    }

    fun callInMainProcess(name: String, params: String?, callback: AppletIpcCallback) {
        invokeAidlServerApi("callInMainProcess") { callInMainProcess(name, params, callback) }
    }

    fun getCurrentPage(): PageInstance? = currentPage

    /** Runs the action on the page that holds the web view (the current page for 0). */
    fun invokePage(webViewId: Int, action: (PageInstance) -> Unit) {
        // An id that matches no page, or no pageManager at all, means the action is not run.
        val page = if (webViewId == 0) currentPage else pageManager?.findPage(webViewId)
        page?.let(action)
    }

    fun setTabBarBadge(index: Int, text: String?) {
        currentPage?.setTabItemBadge(index, text)
    }

    /**
     * Going back needs at least two pages. Before launch this is always false.
     */
    fun canGoBack(): Boolean = (pageManager?.getPageCount() ?: 0) > 1

    fun canPageGoBack(): Boolean = canGoBack()

    /** The store's finStoreApp settings of the applet as JSON ("" when it has none). */
    fun getFinStoreApp(): String = mFinAppInfo.info?.get("finStoreApp")?.let { gSon.toJson(it) }.orEmpty()

    fun recordTraceEvent(event: String, message: String?) {
        FinAppTrace.d(TAG, "trace $event $message")
    }

    fun onNavigationBarCloseButtonClicked() {
        // The host hears of the close before the container finishes.
        FinAppClient.appletHandler.onNavigationBarCloseButtonClicked(mAppId)
        finish()
    }

    /** Calls the service's subscribeHandler for the event (viewId 0 is the service itself). */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        // The view id decides which layer's handler the service addresses; 0 targets the service
        // itself.
        serviceView.subscribeHandlerWithCallback(event, params, viewId, callback)
    }

    fun handleWebPageEvent(callback: ICallback, event: String?, params: String?) {
        // Web pages use the same event handling as the service; see onPageEvent.
        onPageEvent(event, params, callback)
    }

    override fun onServiceLoading() {
    }

    override fun onServiceStart() {
        FinAppTrace.d(TAG, "service started")
    }

    /** Pages opened before the service was ready get their route events now. */
    override fun onServiceReady() {
        // Each page flushes only its own queued route events.
        pageManager?.getPages()?.forEach { it.flushPendingAppRouteEvents() }
    }

    override fun onLaunchCalled() {
        FinAppTrace.d(TAG, "App onLaunch called")
    }

    /** Restarts the container with the saved newer info. */
    override fun onApplyUpdate() {
        // With no saved info there is nothing newer, so the container is not restarted.
        val appInfo = AppletIpcClient.getAppletInfo(mAppId) ?: return
        // The extra is replaced so that onCreate after recreate reads the new info.
        intent.putExtra(AppletIpcClient.EXTRA_APP_INFO, gSon.toJson(appInfo))
        recreate()
    }

    override fun onGetPackageFailed(path: String?, pack: Package?) {
        // A missing package for any path shows the page-not-found error over the pages.
        showError(getString(StringRes.page_not_found))
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        // Every page receives the event; each page uses viewIds to decide whether it applies.
        pageManager?.getPages()?.forEach { it.dispatchSubscribeHandler(event, params, viewIds) }
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        pageManager?.getPages()?.forEach { it.dispatchWebSubscribe(event, params, viewIds) }
    }

    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        serviceView.injectSubscribeHandler(event, params, viewId)
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>?) {
        serviceView.loadPackageJs(packages.orEmpty())
    }

    /** The page events the service (PageEventApi) and html layers (InnerApi) send. */
    override fun onPageEvent(event: String?, params: String?, callback: ICallback?) {
        // Null or unparsable params become an empty object, so the opt calls below fall back to
        // their defaults (blank url, delta 1, 0 duration).
        val param = try {
            JSONObject(params ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val pages = pageManager
        val page = currentPage
        // Before launch, or with no page open, every event fails with "no page".
        if (pages == null || page == null) {
            callback?.onFail(apiFail(event, "no page"))
            return
        }
        // Example: "/pages/a?x=1" becomes "pages/a.html?x=1". A blank or missing url becomes null.
        val url = param.optString("url").takeIf { it.isNotBlank() }?.let { pageUrl(it) }
        when (event) {
            "navigateTo", "redirectTo", "reLaunch" -> {
                // The three page-stack events all need a target page.
                if (url == null) {
                    callback?.onFail(apiFail(event, "url is empty"))
                    return
                }
                when (event) {
                    "navigateTo" -> pages.navigateTo(url)
                    "redirectTo" -> pages.redirectTo(url)
                    else -> pages.reLaunch(url)
                }
            }
            "switchTab" -> {
                // The tab check uses the converted path, so a tab page listed as "pages/a.html"
                // matches the url "/pages/a".
                if (url == null || !mAppConfig.isTabPage(url)) {
                    callback?.onFail(apiFail(event, "$url is not a tabBar page"))
                    return
                }
                pages.switchTab(url)
            }
            "navigateBack" -> {
                // delta defaults to 1. PageManager's false, when it has no page to return to,
                // fails the call.
                if (!pages.navigateBack(param.optInt("delta", 1))) {
                    callback?.onFail(apiFail(event, "no page to go back to"))
                    return
                }
            }
            "showToast", "showLoading" -> page.showCurrentPageToast(event == "showLoading", params)
            "hideToast", "hideLoading" -> page.hideCurrentPageToast()
            // Web content (InnerApi) sends its whole call, the title under "arg".
            "setNavigationBarTitle" -> page.setNavigationBarTitle((param.optJSONObject("arg") ?: param).optString("title"))
            "setNavigationBarColor" -> {
                // Without an animation object, duration is 0 and timingFunc is null.
                val animation = param.optJSONObject("animation")
                page.changeNavigationBarColor(
                    param.optString("frontColor"),
                    param.optString("backgroundColor"),
                    animation?.optInt("duration") ?: 0,
                    animation?.optString("timingFunc")
                )
            }
            "showNavigationBarLoading" -> page.showNavigationBarLoading()
            "hideNavigationBarLoading" -> page.hideNavigationBarLoading()
            "startPullDownRefresh" -> page.startCurrentPullDownRefresh()
            "stopPullDownRefresh" -> page.stopCurrentPullDownRefresh()
            "setBackgroundColor" -> page.setBackgroundColor(param.optString("backgroundColor"))
            "setBackgroundTextStyle" ->
                page.setBackgroundTextStyle(if (param.optString("textStyle") == "light") "#ffffff" else "#000000")
            else -> {
                // Unknown events fail, and the return skips the success reply below.
                callback?.onFail(apiFail(event, "unknown page event"))
                return
            }
        }
        // Only the handled events reach this line; each call gets exactly one of onFail or
        // onSuccess.
        callback?.onSuccess(apiOk(event))
    }

    /** Back closes an open page container, then goes back a page (asking first if the page set a prompt), then closes the applet. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val page = currentPage
        // An open page container takes the back press.
        if (page != null && page.closeCurrentPageContainerIfShown()) return
        // A page with a dialog title asks first. Confirming clears the title and goes back one
        // page, so the next back press is not asked again.
        if (page != null && canGoBack() && page.hasDialogTitle()) {
            page.showTitleDialog { _, _ ->
                page.clearDialogTitle()
                pageManager?.navigateBack(1)
            }
            return
        }
        // When there is no page to go back to, the default back handling runs and closes the
        // container.
        if (pageManager?.navigateBack(1) == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // The managers are lateinit and do not exist before launch.
        if (!isLaunched) return
        apisManager.onActivityResult(requestCode, resultCode, data)
        webApisManager.onActivityResult(requestCode, resultCode, data)
        currentPage?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Before launch, there are no managers to receive the new intent.
        if (!isLaunched) return
        apisManager.onNewIntent(intent)
        webApisManager.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Only instances that got an applet report lifecycle changes to the host.
        if (started) FinAppClient.appletLifecycleCallback.onStart(mAppId)
    }

    override fun onStop() {
        super.onStop()
        if (started) FinAppClient.appletLifecycleCallback.onStop(mAppId)
    }

    override fun onResume() {
        super.onResume()
        if (started) {
            // Rebinding makes the most recently resumed container the one AppletHolder returns.
            AppletHolder.bind(this)
            AppletExceptionHandler.setCurrentActivity(this)
            FinAppClient.appletLifecycleCallback.onResume(mAppId)
        }
        if (!isLaunched) return
        // The page is shown again before the managers resume.
        currentPage?.showCurrentPage()
        apisManager.onResume()
        webApisManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (started) FinAppClient.appletLifecycleCallback.onPause(mAppId)
        if (!isLaunched) return
        // The page is hidden before the managers pause.
        currentPage?.hideCurrentPage()
        apisManager.onPause()
        webApisManager.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (started) {
            // Unbinding has no effect if another container has bound since.
            AppletHolder.unbind(this)
            FinAppProcessClient.setAppletProcessActivity(null)
            FinAppClient.appletLifecycleCallback.onDestroy(mAppId)
        }
        // Pages are cleared only if launchApplet ran.
        if (!isLaunched) return
        apisManager.onDestroy()
        webApisManager.onDestroy()
        pageManager?.clear()
    }

    companion object {
        private const val TAG = "FinAppHomeActivity"
        /**
         * Shorthand for the full-size layout params used on every layer.
         */
        private const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
