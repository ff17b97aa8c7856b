/*
 * Opens one OkHttp WebSocket per task and relays its events to a SocketCallback, tagged with the
 * task's socketId. connect builds its own client only when protocols or a positive timeout are
 * given, and otherwise reuses one shared client. It starts the socket and returns at once; open,
 * messages, close and failure arrive later on OkHttp's threads through the listener. close,
 * sendBytes and sendText act on the latest socket and return false before connect has run.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.extensions.sslSocketCompat
import com.syvonix.lib.applet.net.DomainCrtHostnameVerifier
import com.syvonix.lib.applet.utils.JsonConverter
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SocketTask(val socketId: String, private val callback: SocketCallback) {
    interface SocketCallback {
        fun onMessage(socketId: String, data: String)

        fun onBinaryMessage(socketId: String, data: ByteString)

        fun onOpen(socketId: String, header: JSONObject)

        fun onClose(socketId: String, code: Int, reason: String?)

        fun onError(socketId: String, errMsg: String)
    }

    /**
     * Null until connect runs; a second connect overwrites it without closing the earlier socket.
     */
    private var webSocket: WebSocket? = null

    fun connect(
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? {
        // Stays null when neither protocols nor a positive timeout are given, so the shared client
        // is used unchanged.
        var clientBuilder: OkHttpClient.Builder? = null
        if (protocols != null) {
            // Names OkHttp cannot parse are dropped instead of failing the call, e.g. ["http/1.1",
            // "foo"] becomes [HTTP_1_1].
            val realProtocols = protocols.mapNotNull { protocol ->
                try {
                    Protocol.get(protocol)
                } catch (e: Exception) {
                    null
                }
            }
            clientBuilder = okHttpClient.newBuilder()
            try {
                // OkHttp rejects a list without http/1.1, e.g. ["h2"] alone or an empty list after
                // filtering; the message is returned as the error and no socket is opened.
                clientBuilder.protocols(realProtocols)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                return e.message ?: "set protocols error"
            }
        }
        // Zero or negative keeps the shared client's 100-second connect timeout; 5000 means 5
        // seconds.
        if (timeout != null && timeout > 0) {
            if (clientBuilder == null) {
                clientBuilder = okHttpClient.newBuilder()
            }
            clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
        }

        val client = clientBuilder?.build() ?: okHttpClient
        val request = Request.Builder().apply {
            url(url)
            header?.let {
                val map = JsonConverter.toMap(it)
                headers(Headers.of(map))
            }
        }.build()
        // newWebSocket connects asynchronously, so the null returned below only means the attempt
        // started.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            // Response headers are flattened into one JSON object; for a repeated name only the
            // last value survives, since put overwrites.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FinAppTrace.d("WebSocketClient", "onOpen response=$response")
                val headers = response.headers()
                val json = JSONObject()
                for (i in 0 until headers.size()) {
                    json.put(headers.name(i), headers.value(i))
                }
                callback.onOpen(socketId, json)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FinAppTrace.d("WebSocketClient", "onMessage text=$text")
                callback.onMessage(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FinAppTrace.d("WebSocketClient", "onMessage bytes=$bytes")
                callback.onBinaryMessage(socketId, bytes)
            }

            // Only logged; the callback hears of the close in onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosing code=$code, reason=$reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                callback.onClose(socketId, code, reason)
            }

            // A failure reaches the callback as a close with code -1, then an error, both carrying
            // t.toString().
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FinAppTrace.d("WebSocketClient", "onFailure error=$t, response=${response?.toString()}")
                val errMsg = t.toString()
                callback.onClose(socketId, -1, errMsg)
                callback.onError(socketId, errMsg)
            }
        })

        return null
    }

    /**
     * False when no socket was started or OkHttp declines, e.g. the socket is already closing.
     */
    fun close(code: Int, reason: String?): Boolean {
        return webSocket?.close(code, reason) ?: false
    }

    /**
     * False when no socket exists or OkHttp refuses the frame, as when it is closing.
     */
    fun sendBytes(data: ByteString): Boolean {
        return webSocket?.send(data) ?: false
    }

    fun sendText(data: String): Boolean {
        return webSocket?.send(data) ?: false
    }

    companion object {
        /**
         * Built on first use and shared by every task without its own options; the 20-second ping
         * keeps idle sockets alive.
         */
        private val okHttpClientLazy = lazy {
            OkHttpClient.Builder().apply {
                readTimeout(100, TimeUnit.SECONDS)
                writeTimeout(100, TimeUnit.SECONDS)
                connectTimeout(100, TimeUnit.SECONDS)
                pingInterval(20, TimeUnit.SECONDS)
                sslSocketCompat(this)
                hostnameVerifier(DomainCrtHostnameVerifier())
            }.build()
        }
        private val okHttpClient by okHttpClientLazy
    }
}
