package com.syvonix.lib.applet.api.callback

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.IBridge
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the answer of one API call back to the JS of the web view that made it: to the service
 * through IBridge.callback, to a page's web content through IBridge.webCallback. A result without
 * errMsg gets "<api>:ok", "<api>:fail" or "<api>:cancel".
 */
class WebViewCallback(
    private val activity: Activity,
    private val bridge: IBridge,
    private val event: String?,
    private val callbackId: String?,
    private val web: Boolean,
    private val onRequestResult: (Int, ICallback) -> Unit
) : ICallback {

    fun getBridge(): IBridge = bridge

    override fun onSuccess(result: JSONObject?) = send(result, "ok")

    override fun onFail() = onFail(null)

    override fun onFail(result: JSONObject?) = send(result, "fail")

    override fun onCancel() = onCancel(null)

    override fun onCancel(result: JSONObject?) = send(result, "cancel")

    override fun startActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // Reported before the activity starts, so the registry holds this callback when the result
        // comes back.
        onRequestResult(requestCode, this)
        activity.startActivityForResult(intent, requestCode)
    }

    private fun send(result: JSONObject?, state: String) {
        // errMsg is added to the caller's own object; a null result becomes a new object.
        val json = result ?: JSONObject()
        try {
            if (!json.has("errMsg")) {
                // An errMsg the API set is kept as it is; e.g. onFail() sends
                // {"errMsg":"<event>:fail"}, while onFail with {"errMsg":"x:fail timeout"} is sent
                // unchanged.
                json.put("errMsg", "$event:$state")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val text = json.toString()
        // The bridge is always called on the main thread; from another thread the delivery is
        // posted and arrives after the main thread's current work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(text)
        } else {
            Handler(Looper.getMainLooper()).post { deliver(text) }
        }
    }

    private fun deliver(result: String) {
        if (web) bridge.webCallback(callbackId, result) else bridge.callback(callbackId, result)
    }
}
