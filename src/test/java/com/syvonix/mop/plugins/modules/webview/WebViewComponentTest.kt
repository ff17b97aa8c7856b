/*
 * Robolectric tests that drive an applet page's web layer and the host web view through their JS
 * handlers. They check the JavaScript each web view is asked to evaluate, read back through
 * Robolectric's WebView shadow. The shared ApiTestContainer supplies the activity, its current
 * page and the service web view. Steps whose answer the test awaits go through c.waitFor; the
 * others are asserted right after the call.
 */
package com.syvonix.mop.plugins.modules.webview

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The web-view component: a page inserts web content, whose JS reaches the applet and the host's APIs. */
@RunWith(RobolectricTestRunner::class)
class WebViewComponentTest {

    private val c = ApiTestContainer(RuntimeEnvironment.getApplication())

    /**
     * Gives "" before any script was evaluated, so startsWith and contains just fail instead of
     * throwing.
     */
    private fun WebView.lastJs(): String = shadowOf(this).lastEvaluatedJavascript.orEmpty()

    @Test
    fun pageInsertsWebContentWhoseJsReachesTheApplet() {
        val page = c.activity.currentPage!!.currentPageCore!!
        // Arguments are the handler name, JSON params and the callback id.
        page.pageWebView.jsHandler.invoke("insertHTMLWebView", """{"src":"http://127.0.0.1:1/w.html"}""", "1")
        val layer = page.htmlWebLayout
        assertEquals(View.VISIBLE, layer.visibility)
        assertEquals("http://127.0.0.1:1/w.html", shadowOf(layer.webView as WebView).lastLoadedUrl)

        // Callback id 7 comes back as the first argument of webInvokeCallbackHandler, which is why
        // the wait matches only that prefix.
        layer.webView.jsHandler.webInvoke("invokeMiniProgramAPI", """{"name":"getEnv"}""", "7")
        c.waitFor { (layer.webView as WebView).lastJs().startsWith("javascript:FinChatJSBridge.webInvokeCallbackHandler(7,") }
        // The evaluated script is the failure message, so a mismatch shows it.
        assertTrue((layer.webView as WebView).lastJs(), (layer.webView as WebView).lastJs().contains("\"miniprogram\":true"))

        val service = c.activity.serviceView.getChildAt(0) as WebView
        layer.webView.jsHandler.webInvoke("invokeMiniProgramAPI", """{"name":"postMessage","arg":{"a":1}}""", "8")
        // An object argument reaches the service as onBindMessage with the page's viewId as the
        // third argument.
        c.waitFor { service.lastJs().contains("subscribeHandler('onBindMessage',{\"a\":1},${page.pageWebView.viewId})") }
        layer.webView.jsHandler.webInvoke("invokeMiniProgramAPI", """{"name":"postMessage","arg":"say \"hi\""}""", "9")
        // A string argument arrives as a JSON string literal, its inner quotes escaped.
        c.waitFor { service.lastJs().contains("""subscribeHandler('onBindMessage',"say \"hi\"",""") }
        layer.webView.jsHandler.webPublish("custom_ping", "{}", null)
        // A custom event is forwarded under its own name to the service, tagged with the page's
        // viewId.
        c.waitFor { service.lastJs() == "javascript:ServiceJSBridge.subscribeHandler('custom_ping',{},${page.pageWebView.viewId})" }
        // The reverse path: the third argument lists the target view ids, and the web layer gets
        // the event without any id.
        c.activity.serviceView.webPublish("custom_pong", """{"x":1}""", "[${page.pageWebView.viewId}]")
        c.waitFor { (layer.webView as WebView).lastJs() == """javascript:FinChatJSBridge.subscribeHandler('custom_pong',{"x":1})""" }

        shadowOf(layer.webView as WebView).webChromeClient!!.onReceivedTitle(layer.webView, "Web doc")
        // The reported title must appear as visible text somewhere in the window.
        assertTrue(texts(c.activity.window.decorView).contains("Web doc"))

        page.pageWebView.jsHandler.invoke("removeHTMLWebView", "{}", "2")
        assertEquals(View.GONE, layer.visibility)
    }

    /**
     * Walks the view tree depth first, collecting text only from TextViews that are shown.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    @Test
    fun hostWebViewAnswersInitPageAndServesTheHostsApis() {
        // A host API named hostEcho that answers with the v param as got.
        FinAppClient.extensionApiManager.registerApi(object : BaseApi(c.activity) {
            override fun apis() = arrayOf("hostEcho")
            override fun invoke(event: String, param: JSONObject, callback: ICallback) =
                callback.onSuccess(JSONObject().put("got", param.optString("v")))
        })
        val view = FinAppletWebView(c.activity)
        val web = view.findViewById<FinWebView>(R.id.finWebView)

        web.jsHandler.webInvoke("initPage", null, "1")
        // initPage answers with the host view's id as the callback value.
        assertEquals("javascript:FinChatJSBridge.webInvokeCallbackHandler(1,${view.getWebViewId()})", web.lastJs())
        web.jsHandler.webInvoke("hostEcho", """{"v":"x"}""", "2")
        // errMsg "hostEcho:ok" follows the API's own fields in the reply.
        assertEquals("""javascript:FinChatJSBridge.webInvokeCallbackHandler(2,{"got":"x","errMsg":"hostEcho:ok"})""", web.lastJs())
        web.jsHandler.webInvoke("noSuchApi", "{}", "3")
        // An unknown name still gets a callback, with errMsg "<name>:fail".
        assertEquals("""javascript:FinChatJSBridge.webInvokeCallbackHandler(3,{"errMsg":"noSuchApi:fail"})""", web.lastJs())

        shadowOf(web).webViewClient.onPageFinished(web, "http://127.0.0.1:1/")
        // This script has no "javascript:" prefix, unlike the callbacks above.
        assertTrue(web.lastJs(), web.lastJs().startsWith("window.__fcjs_environment='miniprogram';"))
        view.callJS("onShow", "{}", null)
        assertEquals("javascript:FinChatJSBridge.webSubscribeCallBackHandler('onShow',{},${view.getWebViewId()})", web.lastJs())
    }

    @Test
    fun webPageGetsTheCameraOnlyOnceTheUserAllowsIt() {
        val web = FinAppletWebView(c.activity).findViewById<FinWebView>(R.id.finWebView)
        var granted: List<String>? = null
        // deny stores an empty list, so null means no answer yet.
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("http://127.0.0.1:1/")
            override fun getResources(): Array<String> = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        }
        shadowOf(web as WebView).webChromeClient!!.onPermissionRequest(request)
        // Nothing is granted before the dialog is answered.
        assertNull(granted)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        c.waitFor { granted != null }
        // Exactly the requested video capture resource is granted.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }
}
