/*
 * Starts one applet in a Robolectric container per instance and lets tests call its APIs the way
 * the service, a page or a web-view's content does. The constructor initializes FinAppClient and
 * packs app.json, a blank index page and any extra files into an encrypted zip. It then starts the
 * applet through AppletIpcClient and builds FinAppHomeActivity from the intent that start fired.
 * Each call gets a fresh callback id, answers land in a recording bridge keyed by that id, and
 * waitFor runs the main looper until the answer arrives.
 */
package com.syvonix.lib.applet.api

import android.app.Application
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.utils.Md5Utils
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The container as the store opens it after a passed licence check (the applet's zip, the intent
 * AppletIpcClient makes), and bridge calls into the ApisManager it built, as the service's JS makes them.
 */
internal class ApiTestContainer(
    private val app: Application, runtimeDomain: String? = null, appJson: String = """{"pages":["pages/index"]}""",
    files: Map<String, ByteArray> = emptyMap()
) {

    val activity: FinAppHomeActivity

    /**
     * Kotlin runs initializers in textual order, so bridge and nextId below are not set yet while
     * this block runs and must not be used in it.
     */
    init {
        FinAppClient.init(app, FinAppConfig.Builder().setSdkKey("key").setSdkSecret("secret").setApiUrl("http://127.0.0.1:1").build())
        // Deleted first so entries from an earlier container in the same cache directory are not
        // carried into this zip.
        val zip = File(app.cacheDir, "apis.zip").apply { delete() }
        // Extra files are added after the defaults, and Map plus keeps the right-hand value, so a
        // files entry named app.json replaces appJson.
        ZipFile(zip, Md5Utils.md5("miniprogramapis").toCharArray()).use { z ->
            (mapOf("app.json" to appJson.toByteArray(), "pages/index.html" to "<html></html>".toByteArray()) + files).forEach { (path, bytes) ->
                z.addStream(bytes.inputStream(), ZipParameters().apply {
                    fileNameInZip = path; isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD
                })
            }
        }
        val info = FinAppInfo().apply {
            appId = "apis"; appType = "release"; appVersion = "1.0.0"; md5 = "apis-md5"; frameworkVersion = "1.0.0"
            // Reads the config FinAppClient.init just stored, so init must run first or the !!
            // throws.
            finStoreConfig = FinAppClient.finAppConfig!!.finStoreConfigs[0]
            appPath = zip.absolutePath
            // The info map is set only when a domain list is given; NetworkApisTest uses it to
            // list its local server.
            if (runtimeDomain != null) info = mapOf("finStoreApp" to mapOf("appRuntimeDomain" to runtimeDomain))
        }
        AppletIpcClient.startApplet(app, info, false, false)
        // The shadow application keeps the intent startApplet fired; building the activity from it
        // and calling setup runs create, start and resume.
        activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor { activity.pageManager != null }
    }

    private val bridge = RecordingBridge()
    private var nextId = 0

    /** Calls the API by name as the service does and waits for its callback's JSON. */
    fun call(name: String, params: String = "{}"): JSONObject = result(send(name, params))

    /**
     * Returns the callback id without waiting, for APIs that answer only after a tap; pair it with
     * result. The cb and web ids share nextId, so they never collide in the bridge's map.
     */
    fun send(name: String, params: String): String = "cb${nextId++}".also {
        activity.apisManager.invokeApi(Event(name, params, it), bridge)
    }

    /** The web-view component's content calling the applet's API [name] as its JS does. */
    fun callFromWeb(name: String, arg: String): JSONObject = result("web${nextId++}".also {
        // arg is spliced in as raw text, so it must already be valid JSON.
        activity.webApisManager.invokeApi(Event("invokeMiniProgramAPI", """{"name":"$name","arg":$arg}""", it), bridge)
    })

    fun result(id: String): JSONObject {
        waitFor { bridge.results.containsKey(id) }
        return JSONObject(bridge.results[id]!!)
    }

    fun callSync(name: String, params: String): JSONObject = JSONObject(activity.apisManager.invokeSyncApi(Event(name, params))!!)

    /** The page's bridge call as its JS makes it (callback id 7); gives the last script the page web view was given. */
    fun callFromPage(event: String, params: String): String {
        val core = activity.currentPage!!.currentPageCore!!
        core.pageWebView.jsHandler.invoke(event, params, "7")
        waitFor { true }
        return shadowOf(core.pageWebView).lastEvaluatedJavascript
    }

    fun pageAnswer(result: String) = "javascript:FinChatJSBridge.invokeCallbackHandler(7,$result)"

    /**
     * Tries up to 1000 times, idling the main looper and sleeping 10 ms between tries, so it gives
     * up after about ten seconds of sleep; a condition that is already true just idles once.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private class RecordingBridge : IBridge {
        /**
         * Only callback and webCallback record answers. A concurrent map lets an answer written on
         * another thread be read by waitFor's polling.
         */
        val results = java.util.concurrent.ConcurrentHashMap<String, String>()
        override fun invoke(event: String?, params: String?): String? = null
        override fun invoke(event: String?, params: String?, callbackId: String?) {}
        override fun publish(event: String?, params: String?, viewIds: String?) {}
        override fun callback(callbackId: String?, result: String?) {
            results[callbackId!!] = result!!
        }
        override fun webInvoke(event: String?, params: String?, callbackId: String?) {}
        override fun webPublish(event: String?, params: String?, viewIds: String?) {}
        override fun webCallback(callbackId: String?, result: String?) = callback(callbackId, result)
    }
}
