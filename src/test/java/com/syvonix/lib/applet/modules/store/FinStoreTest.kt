/*
 * Runs FinStore and FinAppManager against AppletStoreServer, which serves a temporary folder
 * written in setUp. That folder holds a framework, three applets (demo, bad, and split with
 * subpackages), a report config and a QR record. setUp starts the server, points FinAppClient at
 * its URL with the same key and secret, and clears the applet records; tearDown stops the server.
 * Tests start applets through store.startApp, take the Intent it fires from the shadow
 * application, and build FinAppHomeActivity from it. Downloads and unzips run off the main thread,
 * so await runs the main looper and polls until a value shows up.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.request.cache.FinRequest
import com.syvonix.lib.applet.request.cache.FinRequestManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.stub.store.AppletStoreServer
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The store as it runs after a passed licence check (FinStore, as FinAppManager calls it), and the
 * manager's store calls, against the store stand-in serving applets made here.
 */
@RunWith(RobolectricTestRunner::class)
class FinStoreTest {

    /**
     * The store's files live in folder.root, which is deleted after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var server: AppletStoreServer
    private lateinit var manager: FinAppManager
    private lateinit var store: FinStore
    private lateinit var storeName: String

    @Before
    fun setUp() {
        val root = folder.root
        // Version 1.0.0 with sequence 1 is the build later looked up as framework-1.0.0-1.zip.
        write(root, "framework/framework.json", """{"version": "1.0.0", "sequence": 1}""")
        write(root, "framework/files/service.html", "<html></html>")
        write(root, "report-config.json", """{"reportable": true, "reportCountThreshold": 1, "reportMsgTypes": ["applet_start"]}""")
        // code1 maps to demo; the short-link test resolves it by the path segment code1.
        write(root, "qrcodes/code1.json", """{"appId": "demo", "type": "release"}""")
        // The title "Demo shop" is what search matches for "shop", and wx-1 is the code that
        // parseAppletInfoFromWXQrCode resolves to demo.
        write(root, "applets/demo/applet.json", """{"name": "Demo shop", "version": "1.0.0", "qrCodes": ["wx-1"]}""")
        write(root, "applets/demo/files/app.json", """{"pages": ["pages/index"]}""")
        write(root, "applets/demo/files/pages/index.html", "<p>index</p>")
        // The test expects this package to fail its md5 check.
        write(root, "applets/bad/applet.json", """{"name": "Bad", "version": "1.0.0", "fileMd5": "00000000000000000000000000000000"}""")
        write(root, "applets/bad/files/app.json", "{}")
        // __APP__ has root "" and sub is rooted at "sub"; the main app.json lists sub/pages/a, so
        // opening that page needs the sub package.
        write(root, "applets/split/applet.json", """{"name": "Split", "version": "1.0.0", "packages": [
            {"name": "__APP__", "root": "", "pages": ["pages/index"]}, {"name": "sub", "root": "sub", "pages": ["sub/pages/a"]}]}""")
        write(root, "applets/split/packages/__APP__/app.js", "")
        write(root, "applets/split/packages/__APP__/app.json", """{"pages": ["pages/index", "sub/pages/a"], "window": {"navigationBarTitleText": "Split home"}}""")
        write(root, "applets/split/packages/__APP__/pages/index.html", "<p>index</p>")
        write(root, "applets/split/packages/sub/sub.js", "")
        // The key and secret must equal the config's SDK key and secret below.
        server = AppletStoreServer(root, "key", "secret").start()
        app = RuntimeEnvironment.getApplication()
        val config = FinAppConfig.Builder().setSdkKey("key").setSdkSecret("secret").setApiUrl(server.url).build()
        FinAppClient.init(app, config)
        manager = FinAppClient.finAppManager!!
        // The applet records are kept process-wide: start each test from none.
        manager.clearApplets()
        // The store is built directly from the first store config; storeName picks the directories
        // that StorageUtil paths are checked under.
        store = FinStore(app, config, config.finStoreConfigs[0])
        storeName = config.finStoreConfigs[0].storeName
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun startDownloadsFrameworkAndAppletAndOpensItsFirstPage() {
        val intent = start("demo")
        // The default is true, so an intent without the extra counts as failed.
        assertFalse(intent.getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, true))
        val info = gSon.fromJson(intent.getStringExtra(AppletIpcClient.EXTRA_APP_INFO), FinAppInfo::class.java)
        // frameworkVersion comes from framework.json, not from the applet.
        assertEquals("Demo shop" to "1.0.0", info.appTitle to info.frameworkVersion)
        assertTrue(File(info.appPath!!).isFile)
        assertEquals(info.appPath, manager.getAppInfo("demo")!!.appPath)
        assertTrue(File(StorageUtil.getFrameworkPath(app, storeName, "1.0.0"), "service.html").isFile)

        // setup() runs the activity through create, start and resume; the first page opens
        // asynchronously afterwards.
        val container = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        await { container.pageManager?.getTopPage() }
        assertTrue(File(StorageUtil.getMiniAppSourceDir(app, storeName, "1.0.0", "demo"), "pages/index.html").isFile)
        // The report config asks for every applet start at once.
        assertEquals("demo", await { server.reportedEvents.firstOrNull() }.get("appId").asString)
    }

    @Test
    fun theDownloadedFrameworkIsUnzippedWhileOtherBuildsOfItsVersionLieInTheFolder() {
        val archives = File(StorageUtil.getFrameworkArchivesPath(app, storeName)).apply { mkdirs() }
        (2..6).forEach { File(archives, "framework-1.0.0-$it.zip").writeText("an old build") }
        assertFalse(start("demo").getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, true))
        assertTrue(File(StorageUtil.getFrameworkPath(app, storeName, "1.0.0"), "service.html").isFile)
    }

    @Test
    fun aRequestEnqueuedWhileItsKeyIsAnsweredIsSentAgain() {
        val requests = FinRequestManager<String>()
        val answering = java.util.concurrent.CountDownLatch(1)
        // Its onSuccess releases the latch and then sleeps 300 ms, which holds the answer inside
        // handleSuccess while the second enqueue runs.
        val waiter = callback<String> { answering.countDown(); Thread.sleep(300) }
        requests.enqueue(FinRequest("k", Request.Builder().url(server.url).build(), waiter)) {}
        val answer = Thread { requests.handleSuccess("k", "done", 0) }.apply { start() }
        // This waits until the first answer is being delivered, so the second request for "k" is
        // enqueued during that delivery.
        answering.await()
        var sent = false
        requests.enqueue(FinRequest("k", Request.Builder().url(server.url).build(), waiter)) { sent = true }
        // Joining first makes the check run only after handleSuccess has returned.
        answer.join()
        assertTrue(sent)
    }

    @Test
    fun startedAppletsAreListedAsUsedAndRemoved() {
        start("demo")
        assertEquals(listOf("demo"), manager.getUsedApplets().map { it.id })
        manager.removeUsedApplet("demo")
        assertTrue(manager.getUsedApplets().isEmpty())
    }

    @Test
    fun anUnknownIdAndAPackageOfAnotherMd5EndInTheFailureFlow() {
        assertTrue(failureShown("nope").contains("applet nope does not exist in this store"))
        assertTrue(failureShown("bad").contains("md5 check failed"))
    }

    @Test
    fun searchReturnsTheAppletsTheServerHoldsForAKeyword() {
        var found: SearchAppletResponse? = null
        manager.searchApplets(SearchAppletRequest(server.url, "shop"), callback { found = it })
        assertEquals(listOf("demo"), await { found }.list!!.map { it.appId })
    }

    @Test
    fun aSubpackagedAppletOpensItsFirstPageAndDownloadsAnotherPackageWhenAPageInItIsOpened() {
        // The Intent from starting split carries what the container needs to load the main
        // package.
        val container = Robolectric.buildActivity(FinAppHomeActivity::class.java, start("split")).setup().get()
        // The service's html loads once the app package is in; the first page opens when it has loaded.
        val service = container.serviceView.getChildAt(0) as WebView
        // Robolectric's WebView does not finish loading pages, so the test calls the client's
        // onPageFinished with the URL that was loaded.
        shadowOf(service).webViewClient.onPageFinished(service, await { shadowOf(service).lastLoadedUrl })
        assertEquals("pages/index.html", await { container.currentPage }.pagePath)
        assertTrue(texts(container.window.decorView).contains("Split home"))
        var packs: List<Package>? = null
        // Asking for the packages of a page in sub returns the main package and sub, and downloads
        // sub into the package directory.
        container.packageManager.getPackages("sub/pages/a", callback { packs = it })
        assertEquals(listOf("__APP__", "sub"), await { packs }.map { it.name })
        assertTrue(File(container.packageManager.getPackageDir(), "sub.js").isFile)
    }

    @Test
    fun offlineZipsOfTheNamedMd5AreTakenInsteadOfDownloads() {
        var appletZip: String? = null
        // With an empty offline path the applet is downloaded; the callback gives the zip path,
        // which is copied out to serve as an offline zip later.
        store.preloadApplet(app, "demo", "", "", callback { appletZip = it })
        val offline = File(await { appletZip }).copyTo(folder.newFile("demo.zip"), true)
        assertEquals(appletZip, manager.getAppInfo("demo")!!.appPath)
        // The archive name carries version 1.0.0 and sequence 1 from framework.json.
        val framework = File(StorageUtil.getFrameworkArchivesPath(app, storeName), "framework-1.0.0-1.zip")
            .copyTo(folder.newFile("framework-1.0.0-1.zip"), true)
        // Clearing both the records and the request log means the second phase starts with nothing
        // installed and an empty log.
        manager.clearApplets()
        server.requests.clear()

        var version: String? = null
        store.preloadFramework(app, framework.path, callback { version = it })
        await { version }
        var taken: String? = null
        store.preloadApplet(app, "demo", "", offline.path, callback { taken = it })
        await { taken }
        // No request under /files/ means neither the framework nor the applet was downloaded
        // again.
        assertFalse(server.requests.any { it.startsWith("/files/") })
        assertTrue(File(StorageUtil.getFrameworkPath(app, storeName, "1.0.0"), "service.html").isFile)
    }

    @Test
    fun qrCodesAreReadByTheServer() {
        var parsed: ParsedAppletInfo? = null
        manager.parseAppletInfoFromWXQrCode("wx-1", server.url, object : FinSimpleCallback<ParsedAppletInfo>() {
            override fun onSuccess(result: ParsedAppletInfo?) { parsed = result }
            // Any error fails the test from the thread that reports it.
            override fun onError(code: Int, error: String?) = throw AssertionError(error)
        })
        assertEquals("demo", await { parsed }.appId)
        // A short link is resolved by the server to the start info, which only a licensed SDK reads.
        var result: String? = null
        manager.startAppletByQrcode(app, "${server.url}/api/v1/mop/runtime/applet/code1", callback { result = it })
        // The callback reports success even though the Intent below marks the start as failed.
        assertEquals("success", await { result })
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, false))
    }

    private fun start(appId: String): Intent {
        // Starting is asynchronous, so the launched Intent is awaited instead of read at once.
        store.startApp(app, appId, "release", null, null, null, null)
        return await { shadowOf(app).nextStartedActivity }
    }

    /** What the container of a failed start shows once the failure reaches it. */
    private fun failureShown(appId: String): String {
        val intent = start(appId)
        assertTrue(intent.getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, false))
        val container = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        // 300 ms of main-looper time lets delayed posts run, so the failure text is on screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        return texts(container.window.decorView).joinToString(" | ")
    }

    /**
     * Only shown views are collected, in depth-first order, so text on hidden views is ignored.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T> callback(onResult: (T?) -> Unit) = object : FinCallback<T> {
        override fun onSuccess(result: T?) = onResult(result)
        // Errors are thrown as AssertionError carrying the code and message; progress is ignored.
        override fun onError(code: Int, error: String?) = throw AssertionError("$code $error")
        override fun onProgress(status: Int, info: String?) {}
    }

    /** Runs the main looper until [get] gives a value (network and unzips run on other threads). */
    private fun <T> await(get: () -> T?): T {
        // The deadline is 20 s; check throws IllegalStateException("timed out") once it passes.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Parent directories are created first, so nested paths can be written in any order.
     */
    private fun write(root: File, path: String, text: String) =
        File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)
}
