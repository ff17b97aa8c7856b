/*
 * Opens the applet container from files that each test builds. These are a framework zip unzipped
 * by FrameworkManager, an applet zip in the store's archive folder, and the start intent that
 * AppletIpcClient queues. The tests call the web views' JavaScript interface by reflection, as the
 * service and page scripts would. They then check the answers and events each view last ran, the
 * page stack and what is shown. waitFor idles the main looper until background work such as
 * unzipping has reported back. Further tests cover local starts under the licence check, crash
 * reporting, the loading view and a failed forced unzip.
 */
package com.syvonix.lib.applet.main

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.client.FrameworkUnzipCallback
import com.syvonix.lib.applet.client.LocalAppletLoader
import com.syvonix.lib.applet.client.LocalAppletReady
import com.syvonix.lib.applet.crash.AppletExceptionHandler
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.download.FinAppSyncManager
import com.syvonix.lib.applet.download.FrameworkLoader
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingView
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

/**
 * The container as the store opens it after a passed licence check: the framework unzipped by
 * FrameworkManager, the applet's zip in its archive folder, and the intent AppletIpcClient makes.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppHomeActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The store every container here belongs to; init uses its API server so that the client knows
     * it.
     */
    private val store = FinStoreConfig("sdk-key", "sdk-secret", "http://127.0.0.1:18080")

    @Before
    fun setUp() {
        FinAppClient.init(app, FinAppConfig.Builder().setSdkKey("sdk-key").setSdkSecret("sdk-secret").setApiUrl(store.apiServer).build())
    }

    /** Zips the files (path -> text) with the password the SDK derives from [passwordSource]. */
    private fun zip(target: File, passwordSource: String, files: Map<String, String>): File {
        // Creates the folder so that ZipFile can write the file.
        target.parentFile?.mkdirs()
        // The password is the md5 of passwordSource; callers pass miniprogram plus the framework
        // version or the applet id, or the local password.
        ZipFile(target, Md5Utils.md5(passwordSource).toCharArray()).use { zip ->
            files.forEach { (path, text) ->
                zip.addStream(text.byteInputStream(), ZipParameters().apply {
                    // Each text becomes its own entry under its path, encrypted with standard zip
                    // encryption.
                    fileNameInZip = path
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.ZIP_STANDARD
                })
            }
        }
        return target
    }

    /**
     * The framework holds only a stub service script, which the applet's service.html loads.
     */
    private val frameworkFiles = mapOf("script/service.js" to "var ServiceJSBridge = {};")

    /**
     * Two pages that are also the two tab bar entries; the window title is what the container's
     * title bar shows.
     */
    private val appletFiles = mapOf(
        "app.json" to """{"pages":["pages/index","pages/logs"],"window":{"navigationBarTitleText":"Demo Applet"},
            "tabBar":{"list":[{"pagePath":"pages/index","text":"Index"},{"pagePath":"pages/logs","text":"Logs"}]}}""",
        "service.html" to """<html><head><script src="../script/service.js"></script></head></html>""",
        "pages/index.html" to "<html><body>index</body></html>",
        "pages/logs.html" to "<html><body>logs</body></html>"
    )

    /**
     * Checks after each idle so that main-thread posts from background threads run first; 500
     * rounds with 10 ms sleeps give up after about 5 seconds with an AssertionError.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun startContainer(): FinAppHomeActivity {
        // Version 1.0.0 and sequence 1 name the archive through buildFrameworkFileName, and the
        // version gives the password source miniprogram1.0.0.
        val framework = FrameworkInfo(version = "1.0.0", sequence = 1)
        val manager = FrameworkManager(app, FinAppClient.finAppConfig!!, store)
        zip(
            File(StorageUtil.getFrameworkArchivesPath(app, store.storeName), manager.buildFrameworkFileName("1.0.0", 1)),
            "miniprogram1.0.0", frameworkFiles
        )
        var unzipped = false
        // Unzipping reports back asynchronously; onFailure does nothing, so a failed unzip ends in
        // waitFor's timeout.
        manager.unzipFramework(framework, object : FrameworkManager.UnzipCallback {
            override fun onFailure() {}
            override fun onSuccess() { unzipped = true }
        })
        waitFor { unzipped }

        // The store name, app id, type, version and md5 together place the applet zip's archive
        // folder.
        val info = FinAppInfo().apply {
            appId = "demo"; appType = "release"; appVersion = "1.0.0"; md5 = "demo-md5"; appTitle = "Demo"
            // A real 4 by 4 PNG as the avatar, so that the task description gets an icon.
            appAvatar = File(app.cacheDir, "icon.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.path
            finStoreConfig = store; frameworkVersion = framework.version
        }
        info.appPath = zip(
            File(StorageUtil.getArchivePath(app, store.storeName, "demo", "release", "1.0.0", "demo-md5"), "demo.zip"),
            "miniprogramdemo", appletFiles
        ).absolutePath
        // Queues the container's intent on the shadow application, and the next line builds the
        // activity from it.
        AppletIpcClient.startApplet(app, info, false, false)
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // pageManager is set once the applet has loaded, which happens off the main thread.
        waitFor { activity.pageManager != null }
        return activity
    }

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Blank texts are dropped, so only shown, non-empty texts are compared.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The service web view is the service view's first child.
     */
    private val FinAppHomeActivity.serviceWebView get() = serviceView.getChildAt(0) as WebView

    /** Calls the web view's JS interface (the bridge's entry) as its JS does; gives what the method returns. */
    private fun WebView.call(method: String, vararg args: String): Any? {
        // Takes the object registered under FinWebView.JS_INTERFACE_NAME and finds its method with
        // as many String parameters as there are args.
        val bridge = shadowOf(this).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME)
        val result = bridge.javaClass.getMethod(method, *Array(args.size) { String::class.java })
            .apply { isAccessible = true }.invoke(bridge, *args)
        // Drains the main looper so that answers posted by the call run before it returns.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** As [call], giving what the web view last ran. */
    private fun WebView.js(method: String, vararg args: String): String? {
        call(method, *args)
        // This can be a script from an earlier call if this call ran none.
        return shadowOf(this).lastEvaluatedJavascript
    }

    /**
     * Sends an event to the service web view's invokeHandler, as the service script would, and
     * gives the script run after it.
     */
    private fun FinAppHomeActivity.invokeFromService(event: String, params: String, callbackId: String) =
        serviceWebView.js("invokeHandler", event, params, callbackId)

    @Test
    fun containerShowsFirstPageWithTitleAndTabBar() {
        val activity = startContainer()

        val shown = shownTexts(activity.window.decorView)
        // The window title and both tab texts come from app.json.
        assertTrue(shown.toString(), shown.containsAll(listOf("Demo Applet", "Index", "Logs")))
        // The first page of app.json is current, with .html added to its path.
        assertEquals("pages/index.html", activity.currentPage?.pagePath)
        // The service runs the applet's service.html; the page web view got the page's html.
        val appletDir = "framework/1.0.0/demo/"
        // The applet's files sit under the framework version's folder, framework/1.0.0/demo/.
        assertTrue(shadowOf(activity.serviceWebView).lastLoadedUrl.endsWith(appletDir + "service.html"))
        val page = shadowOf(activity.currentPage!!.currentPageCore!!.pageWebView as WebView).lastLoadDataWithBaseURL
        // The page html is loaded as data with the applet folder as its base URL, so its relative
        // paths resolve there.
        assertTrue(page.baseUrl.endsWith(appletDir) && page.data == appletFiles["pages/index.html"])

        // The task shows the applet's title and icon.
        val task = Activity::class.java.getDeclaredField("mTaskDescription").apply { isAccessible = true }.get(activity) as ActivityManager.TaskDescription
        // The description is read by reflection from the Activity's mTaskDescription field; its
        // label is the appTitle Demo.
        assertEquals("Demo", task.label)
        assertNotNull(task.icon)

        // Info saved for a running applet reaches its container through the stub (requestSyncApp).
        val updated = gSon.fromJson(gSon.toJson(activity.mFinAppInfo), FinAppInfo::class.java).apply { appTitle = "Synced" }
        // The info is a deep copy made through a Gson round trip and changed only in appTitle, so
        // the container's own info stays Demo until the saved info reaches it.
        AppletIpcClient.saveAppletInfo("demo", gSon.toJson(updated), false, false)
        // Waits, because the update reaches the container asynchronously.
        waitFor { activity.mFinAppInfo.appTitle == "Synced" }
    }

    @Test
    fun bridgeCallReachesTheApiAndAnswersTheJsCallback() {
        val activity = startContainer()
        // vibrateShort needs the VIBRATE permission to answer ok.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)

        // The answer runs ServiceJSBridge.invokeCallbackHandler with the service's callback id, 3.
        assertEquals(
            "javascript:ServiceJSBridge.invokeCallbackHandler(3,{\"errMsg\":\"vibrateShort:ok\"})",
            activity.invokeFromService("vibrateShort", "{\"type\":\"heavy\"}", "3")
        )
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        // An unknown API still answers its callback, with noSuchApi:fail.
        assertEquals(
            "javascript:ServiceJSBridge.invokeCallbackHandler(4,{\"errMsg\":\"noSuchApi:fail\"})",
            activity.invokeFromService("noSuchApi", "{}", "4")
        )
        // Synchronous calls answer at once.
        activity.serviceWebView.call("invokeSync", "setStorageSync", "{\"key\":\"k\",\"data\":\"v\"}")
        // The stored value v comes back with dataType String, as invokeSync's return value rather
        // than through a callback.
        assertEquals(
            "{\"errMsg\":\"getStorageSync:ok\",\"data\":\"v\",\"dataType\":\"String\"}",
            activity.serviceWebView.call("invokeSync", "getStorageSync", "{\"key\":\"k\"}")
        )
        // vibrateShort called through invokeSync answers fail.
        assertEquals("{\"errMsg\":\"vibrateShort:fail\"}", activity.serviceWebView.call("invokeSync", "vibrateShort", "{}"))
        // The web content a page shows reaches its APIs (WebApisManager) the same way.
        val web = activity.currentPage!!.currentPageCore!!.htmlWebLayout.webView
        // The web view comes from the page core's html web layout. Its answer goes through
        // webInvokeCallbackHandler with callback id 9, and getEnv reports miniprogram true.
        assertEquals(
            "javascript:FinChatJSBridge.webInvokeCallbackHandler(9,{\"miniprogram\":true,\"errMsg\":\"invokeMiniProgramAPI:ok\"})",
            web.js("webInvokeHandler", "invokeMiniProgramAPI", "{\"name\":\"getEnv\"}", "9")
        )
    }

    @Test
    fun pageEventsFromTheServiceMoveThePageStack() {
        val activity = startContainer()
        val pages = activity.pageManager!!
        // The page paths of the stack, bottom first.
        fun stack() = pages.getPages().map { it.pagePath }

        activity.invokeFromService("navigateTo", "{\"url\":\"/pages/logs\"}", "1")
        assertEquals(listOf("pages/index.html", "pages/logs.html"), stack())
        // redirectTo replaces the top page and keeps the query in its path.
        activity.invokeFromService("redirectTo", "{\"url\":\"/pages/index?x=1\"}", "2")
        assertEquals(listOf("pages/index.html", "pages/index.html?x=1"), stack())
        activity.invokeFromService("navigateBack", "{\"delta\":1}", "3")
        assertEquals(listOf("pages/index.html"), stack())
        // switchTab makes the logs tab the current page.
        activity.invokeFromService("switchTab", "{\"url\":\"/pages/logs\"}", "4")
        assertEquals("pages/logs.html", activity.currentPage?.pagePath)
        activity.invokeFromService("reLaunch", "{\"url\":\"/pages/logs\"}", "5")
        // A reLaunch to pages/logs shows the back-to-home button, and the later reLaunch to
        // pages/index hides it again.
        assertTrue(activity.mAppConfig.isShowBackToHomePage())
        activity.invokeFromService("navigateTo", "{\"url\":\"/pages/logs\"}", "5")
        // reLaunch clears the stack down to one page, including the page that navigateTo pushed
        // just before.
        activity.invokeFromService("reLaunch", "{\"url\":\"/pages/index\"}", "6")
        assertEquals(listOf("pages/index.html"), stack())
        assertFalse(activity.mAppConfig.isShowBackToHomePage())
        // With one page left, navigateBack fails with this message.
        assertEquals(
            "javascript:ServiceJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"navigateBack:fail no page to go back to\"})",
            activity.invokeFromService("navigateBack", "{}", "7")
        )
    }

    @Test
    fun pageAndServiceReachEachOtherThroughTheBridge() {
        val activity = startContainer()
        val page = activity.currentPage!!.currentPageCore!!.pageWebView
        // The page's web view id, which routes and published events carry.
        val id = page.viewId

        // The page's DOM is in before the service is ready: its route waits for serviceReady.
        page.js("publishHandler", "custom_event_DOMContentLoaded", "{}", "[]")
        activity.serviceWebView.js("publishHandler", "custom_event_serviceReady", "{}", "[]")
        // The route carries openType appLaunch, the page path with its slash escaped as JSONObject
        // writes it, and the webview id again as the last argument.
        assertEquals(
            "javascript:ServiceJSBridge.subscribeHandler('onAppRoute',{\"webviewId\":$id,\"openType\":\"appLaunch\",\"path\":\"pages\\/index.html\",\"query\":{}},$id)",
            shadowOf(activity.serviceWebView).lastEvaluatedJavascript
        )
        // The viewIds list [id] aims the data change at this page, and the page's script gets the
        // event without the id.
        activity.serviceWebView.js("publishHandler", "custom_event_appDataChange", "{\"data\":{\"a\":1}}", "[$id]")
        assertEquals(
            "javascript:FinChatJSBridge.subscribeHandler('custom_event_appDataChange',{\"data\":{\"a\":1}})",
            shadowOf(page as WebView).lastEvaluatedJavascript
        )
    }

    @Test
    fun localStartsEndInTheLicenceFlowAndTheLoadersBehindItOpenTheContainer() {
        val manager = FinAppClient.finAppManager!!
        // The framework zip's password source is for version 0.0.0; the applet zip is encrypted
        // with the md5 of local-password, which is then passed on as the password.
        val frameworkZip = zip(File(app.cacheDir, "framework.zip"), "miniprogram0.0.0", frameworkFiles)
        val password = Md5Utils.md5("local-password")
        val appletZip = zip(File(app.cacheDir, "local.zip"), "local-password", appletFiles)
        val info = FinAppInfo().apply { appId = "local" }

        // The licence check fails in this setup, so the start ends with the license_invalid toast
        // and opens nothing.
        manager.startLocalApplet(app, info, null, null, frameworkZip.path, false, appletZip.path, password, false)
        assertEquals(app.getString(StringRes.license_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        // A start from assets opens the container with EXTRA_START_FAILED set.
        manager.startAppletInAssets(app, FinAppInfo().apply { appId = "assets" })
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, false))

        // What startLocalApplet does after a passed check: the local applet's info, the framework
        // unzipped by FrameworkLoader, then the applet by LocalAppletLoader, which opens the container.
        info.apply {
            appType = "temporary"; appPath = ""; appVersion = "0.0.0"; frameworkVersion = "0.0.0"; md5 = "localApplets"
            // A store of its own for local applets, named localApplets.
            finStoreConfig = FinStoreConfig("sdk-key", "sdk-secret", "localApplets", "localApplets")
        }
        // LocalAppletReady is the loader's last step, which starts the container.
        val loader = LocalAppletLoader(manager, appletZip.path, info, app, "local", password, false, LocalAppletReady(app, info))
        // FrameworkUnzipCallback hands over to the loader once the framework zip is unzipped.
        FrameworkLoader.load(app, frameworkZip.path, FrameworkUnzipCallback(loader, app))
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor { activity.pageManager != null }
        assertTrue(shownTexts(activity.window.decorView).containsAll(listOf("Demo Applet", "Index", "Logs")))
    }

    @Test
    fun aLibraryCrashIsHandedToTheMainProcessBeforeTheDefaultHandlerRuns() {
        // An applet of a store of its own, whose events this test's callback takes.
        startContainer().mFinAppInfo.finStoreConfig = FinStoreConfig("sdk-key", "sdk-secret", "http://127.0.0.1:18081")
        // Collects the appIds of the crash events the callback takes; the list allows writes from
        // other threads.
        val crashes = CopyOnWriteArrayList<String>()
        eventRecorder.addCallback(object : EventRecorder.RecordCallback {
            // Only events of this test's store are taken, so events of other stores are left to
            // other callbacks.
            override fun accepts(event: ReportEvent) = event.apiUrl == "http://127.0.0.1:18081"
            override fun handle(event: ReportEvent, onResult: (skipPost: Boolean) -> Unit) { crashes += event.appId }
            override fun dispatch(event: ReportEvent, onResult: (done: Boolean) -> Unit) {}
            override fun onEvent(event: ReportEvent) {}
        })
        // The background executor is busy with other work when the crash comes.
        val busy = CountDownLatch(1)
        // Blocks a task on the DomainCrtCache executor until the latch is released.
        DomainCrtCache.execute { busy.await() }
        AppletExceptionHandler.uncaughtException(Thread.currentThread(), IllegalStateException("crash in the library"))
        busy.countDown()
        // Checked right after the release with no wait, so the crash event for applet demo must
        // already have been handled during uncaughtException rather than behind the blocked task.
        assertEquals(listOf("demo"), crashes)
    }

    @Test
    fun theLoadingViewStopsAnimatingOnceDetached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loading = FinAppletLoadingView(activity)
        // Attaching the view and then removing it detaches it from the window.
        activity.setContentView(loading)
        (loading.parent as ViewGroup).removeView(loading)
        // Clears the invalidation flag after detaching, so that only redraws asked for later
        // count.
        shadowOf(loading).clearWasInvalidated()
        // 200 ms of main-thread time in which a running animation would ask for a redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(shadowOf(loading).wasInvalidated())
    }

    @Test
    fun aFailedForcedUnzipLeavesTheAppletToBeUnzippedAgain() {
        val activity = startContainer()
        // A Gson copy of the running applet's info whose appPath is a text file, not a zip.
        val broken = gSon.fromJson(gSon.toJson(activity.mFinAppInfo), FinAppInfo::class.java)
            .apply { appPath = File(app.cacheDir, "broken.zip").apply { writeText("not a zip") }.path }
        fun sync(info: FinAppInfo, force: Boolean): Boolean {
            // Waits for the sync's callback and returns its result.
            var result: Boolean? = null
            FinAppSyncManager().syncApplet(app, info, force, object : FinAppSyncManager.SyncCallback {
                override fun onResult(success: Boolean) { result = success }
            })
            waitFor { result != null }
            return result!!
        }
        // The container's own applet syncs without forcing.
        assertTrue(sync(activity.mFinAppInfo, false))
        // A forced unzip of the broken file fails.
        assertFalse(sync(broken, true))
        // Without forcing, the same applet still fails, so the failed forced unzip did not leave
        // it marked as unzipped.
        assertFalse(sync(broken, false))
    }
}
