/*
 * Tests the SDK client after FinAppClient.init has configured one store on SERVER. The tests cover
 * three things: a start against a different server, an extension API answering a bridge call, and
 * applet-process calls reaching the main-process handler. To open the container, each test takes
 * the intent that the start queued on the shadow application and builds FinAppHomeActivity from
 * it. It then idles the main looper so that posted work runs before the assertions.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FinAppClientTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Runs before each test, so every test sees a client with a single store whose API server
        // is SERVER; startContainer reads that store back as finStoreConfigs[0].
        FinAppClient.init(app, FinAppConfig.Builder().setSdkKey("key").setSdkSecret("secret").setApiUrl(SERVER).build())
    }

    @Test
    fun startOnAServerNoStoreServesShowsServerMismatched() {
        // The licence check fails in this setup, yet the expected error is the server mismatch and
        // not the invalid licence, because port 2 differs from the configured SERVER on port 1.
        assertFalse(FinAppClient.checkLicense())
        FinAppClient.finAppManager!!.startApp(app, "http://127.0.0.1:2", "applet-1", null, null)

        val container = openStartedContainer()
        // Gives the container 300 ms of posted main-thread work to show its error before the view
        // tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)

        val shown = shownTexts(container.window.decorView)
        // The shown list is the failure message, so a failing run shows which texts were on
        // screen.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.server_mismatched_message)))
        assertFalse(shown.contains(app.getString(R.string.license_invalid)))
    }

    @Test
    fun extensionApiRegisteredWithTheClientAnswersTheBridge() {
        // Echoes the param's text field, so the param {"text":"hi"} gives the result
        // {"echo":"hi"}.
        val api = object : IApi {
            override fun apis() = arrayOf("hostEcho")
            override fun invoke(event: String, param: JSONObject, callback: ICallback) =
                callback.onSuccess(JSONObject().put("echo", param.optString("text")))
        }
        FinAppClient.extensionApiManager.registerApi(api)
        // The api is looked up under hostEcho, the name its apis() returns.
        assertSame(api, FinAppClient.extensionApiManager.getRegisteredApis()["hostEcho"])

        val container = startContainer()
        val bridge = RecordingBridge()
        // The event carries the callback id cb7, and the answer must come back through
        // IBridge.callback with that same id.
        ApisManager(container, container).invokeApi(Event("hostEcho", """{"text":"hi"}""", "cb7"), bridge)
        // The answer can be posted to the main thread, so the looper is drained before the bridge
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("cb7", bridge.callbackId)
        assertEquals("hi", JSONObject(bridge.result!!).getString("echo"))
    }

    @Test
    fun appletProcessCallsReachTheRunningAppletAndTheHostsMainProcessHandler() {
        val manager = FinAppClient.appletProcessApiManager
        // The handler answers name:params, so a call of ping with {} must come back as ping:{}.
        manager.setMainProcessCallHandler(object : IAppletProcessApiManager.MainProcessCallHandler {
            override fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String>) =
                callback.onSuccess("$name:$params")
        })
        startContainer()
        // The current applet id comes from the container that startContainer opened for applet-2.
        assertEquals("applet-2", manager.getCurrentAppletId())

        var answer: String? = null
        manager.callInMainProcess("ping", "{}", object : FinCallback<String?> {
            override fun onSuccess(result: String?) { answer = result }
            override fun onError(code: Int, error: String?) { answer = "error $code $error" }
            override fun onProgress(status: Int, info: String?) {}
        })
        // The answer stays null until the main looper has run what callInMainProcess posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ping:{}", answer)
    }

    /** The container as the store opens it for an applet of the configured store. */
    private fun startContainer(): FinAppHomeActivity {
        // The store is the one that init configured, so the applet belongs to a store the client
        // knows.
        val info = FinAppInfo().apply {
            appId = "applet-2"
            appType = "release"
            finStoreConfig = FinAppClient.finAppConfig!!.finStoreConfigs[0]
        }
        // Queues the container's start intent on the shadow application, where
        // openStartedContainer takes it.
        AppletIpcClient.startApplet(app, info, false, true)
        return openStartedContainer()
    }

    /**
     * Takes the next started intent off the shadow application's queue, so each call consumes one
     * start, and runs the activity through create, start and resume.
     */
    private fun openStartedContainer(): FinAppHomeActivity =
        Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    /**
     * Collects texts depth-first and drops any subtree that is not shown, so texts of hidden views
     * never match.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Records only the last callback's id and result; the other bridge methods do nothing, and the
     * synchronous invoke returns null.
     */
    private class RecordingBridge : IBridge {
        var callbackId: String? = null
        var result: String? = null
        override fun invoke(event: String?, params: String?): String? = null
        override fun invoke(event: String?, params: String?, callbackId: String?) {}
        override fun publish(event: String?, params: String?, viewIds: String?) {}
        override fun callback(callbackId: String?, result: String?) {
            this.callbackId = callbackId
            this.result = result
        }
        override fun webInvoke(event: String?, params: String?, callbackId: String?) {}
        override fun webPublish(event: String?, params: String?, viewIds: String?) {}
        override fun webCallback(callbackId: String?, result: String?) {}
    }

    companion object {
        /**
         * The configured store's API server; the first test starts on port 2 so that its server
         * differs from this one.
         */
        private const val SERVER = "http://127.0.0.1:1"
    }
}
