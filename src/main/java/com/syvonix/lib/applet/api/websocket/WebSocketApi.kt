/*
 * Exposes createSocketTask, closeSocket and sendSocketMessage to applets, reading each call's JSON
 * parameters and passing them to a SocketTaskManager. A socket URL must pass the domain checker
 * before any connection starts. Each call answers its callback with success or failure, while
 * socket events arrive later through the manager. onDestroy closes every socket.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.toList
import com.syvonix.lib.applet.interfaces.ICallback
import okio.ByteString
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class WebSocketApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Created on first use, which onDestroy also triggers.
     */
    private val manager by lazy { SocketTaskManager(activity) }

    override fun apis(): Array<String> {
        return arrayOf(
            "createSocketTask",
            "closeSocket",
            "sendSocketMessage"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("WebSocketModule", "invoke event:$event, param:$param")
        // Any other event is ignored and its callback is never answered.
        when (event) {
            "createSocketTask" -> createSocketTask(param, callback)
            "closeSocket" -> closeSocket(param, callback)
            "sendSocketMessage" -> sendSocketMessage(param, callback)
        }
    }

    override fun onDestroy() {
        manager.closeAll()
    }

    private fun createSocketTask(param: JSONObject, callback: ICallback) {
        // Without a domain checker no socket may open, so the call fails with no message.
        val domainChecker = DomainCrtCache.getDomainChecker() ?: run {
            callback.onFail()
            return
        }
        val url = param.optString("url")
        val result = domainChecker.checkSocketUrl(url)
        if (!result.isLegal()) {
            illegalDomain(callback, "createSocketTask", result)
            return
        }

        val socketId = param.optString("socketId")
        val header = param.optJSONObject("header")
        val protocols = param.optJSONArray("protocols").toList<String>()
        // optLong gives 0 when timeout is missing, which SocketTask treats as keeping the default
        // timeout.
        val timeout = param.optLong("timeout")

        val errMsg = manager.connect(socketId, url, header, protocols, timeout)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val code = param.optInt("code", 1000)
        // A missing reason becomes "" rather than null; code defaults to 1000, the normal-closure
        // code.
        val reason = param.optString("reason")

        val errMsg = manager.closeSocket(socketId, code, reason)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")

        // isBase64 defaults to false, so data goes out as text unless flagged, mirroring how
        // incoming binary frames are marked.
        val errMsg = if (param.optBoolean("isBase64")) {
            // Input that is not valid Base64 makes decode throw IllegalArgumentException.
            val bytes = Base64.decode(data, Base64.DEFAULT)
            manager.sendBinary(socketId, ByteString.of(bytes, 0, bytes.size))
        } else {
            manager.sendText(socketId, data)
        }
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }
}
