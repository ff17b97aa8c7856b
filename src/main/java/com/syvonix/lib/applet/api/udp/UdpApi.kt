/*
 * Exposes four UDP operations to the applet as synchronous events that return a reply string.
 * handleEvent routes each event name to a handler, which checks the JSON parameters, calls the
 * shared UdpSocketManager and turns the result into a success or error reply. The manager is
 * created on the first event and lives as long as this handler, and onDestroy closes every socket
 * it holds. A socket must be created with createUDPSocket before bindUDPPort opens it, and only a
 * bound socket sends or receives. Received datagrams and receive errors reach the applet through
 * the manager's callbacks, not through these replies.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class UdpApi(private val activity: FinAppHomeActivity) : ApiHandler(activity) {
    /**
     * Created lazily in handleEvent, so onDestroy checks isInitialized before touching it.
     */
    private lateinit var udpSocketManager: UdpSocketManager

    override fun apis(): Array<String> = arrayOf(
        "createUDPSocket",
        "bindUDPPort",
        "sendUDPMessage",
        "closeUDPSocket"
    )

    /**
     * Returns null for any event name outside apis(); otherwise it returns the reply string of the
     * matching handler.
     */
    override fun handleEvent(event: String, param: JSONObject): String? {
        if (!::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(activity)
        }

        return when (event) {
            "createUDPSocket" -> {
                createUdpSocket(param)
            }

            "bindUDPPort" -> {
                bindUdpPort(param)
            }

            "sendUDPMessage" -> {
                sendUdpMessage(param)
            }

            "closeUDPSocket" -> {
                closeUdpSocket(param)
            }

            else -> null
        }
    }

    private fun createUdpSocket(param: JSONObject): String {
        if (param.isEmpty()) {
            return error("createUDPSocket", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return error("createUDPSocket", "socketId is $socketId")
        }
        // This only registers the socketId, and no OS socket exists until bindUDPPort. A socketId
        // that was closed stays registered, so creating it again returns this error.
        return if (udpSocketManager.createSocket(socketId)) {
            success("createUDPSocket").toString()
        } else {
            error("createUDPSocket", "UDP Socket with socketId $socketId already exist")
        }
    }

    private fun bindUdpPort(param: JSONObject): String {
        if (param.isEmpty()) {
            return error("bindUDPPort", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return error("bindUDPPort", "socketId is $socketId")
        }
        // A missing port reads as -1 and becomes null, which lets the system pick a free port; for
        // example, {socketId: "a"} may reply with {port: 50000}.
        val port = param.optInt("port", -1)
        val result = udpSocketManager.bindPort(socketId, if (port == -1) null else port)
        // A null or negative bound port means failure. The reply then carries the bind exception
        // message, or "bound port is null" when there was none.
        return result.first?.takeIf { it >= 0 }?.let {
            success("bindUDPPort")
                .put("port", it)
                .toString()
        } ?: error("bindUDPPort", if (result.second.isNullOrBlank()) "bound port is ${result.first}" else result.second!!)
    }

    private fun sendUdpMessage(param: JSONObject): String {
        if (param.isEmpty()) {
            return error("sendUDPMessage", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return error("sendUDPMessage", "socketId is $socketId")
        }
        val address = param.optString("address")
        if (address.isNullOrBlank()) {
            return error("sendUDPMessage", "address is $address")
        }
        val port = param.optInt("port", -1)
        if (port == -1) {
            return error("sendUDPMessage", "port is $port")
        }
        if (param.isNull("message")) {
            return error("sendUDPMessage", "message is null")
        }
        // The message arrives as Base64 text and is decoded to the raw bytes that go on the wire.
        val message = Base64.decode(param.optString("message"), Base64.DEFAULT)
        val offset = param.optInt("offset")
        // A missing or negative length sends the decoded message from offset to its end, and
        // offset defaults to 0; for example, a 12-byte message with neither field sends all 12
        // bytes.
        val length = param.optInt("length", -1).let { if (it < 0) message.size else it }

        val error = udpSocketManager.sendMessage(socketId, address, port, message, offset, length)
        // A null error string means the datagram was handed to the socket without an exception.
        return error?.let { error("sendUDPMessage", it) } ?: success("sendUDPMessage").toString()
    }

    private fun closeUdpSocket(param: JSONObject): String {
        if (param.isEmpty()) {
            return error("closeUDPSocket", "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return error("closeUDPSocket", "socketId is $socketId")
        }
        // Closing keeps the entry registered, so a later bindUDPPort on the same socketId opens a
        // new OS socket.
        return if (udpSocketManager.closeSocket(socketId)) {
            success("closeUDPSocket").toString()
        } else {
            error("closeUDPSocket", "UDP Socket with socketId $socketId does not exist")
        }
    }

    override fun onDestroy() {
        if (::udpSocketManager.isInitialized) {
            udpSocketManager.closeAll()
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // All UDP APIs answer synchronously through handleEvent.
    }
}
