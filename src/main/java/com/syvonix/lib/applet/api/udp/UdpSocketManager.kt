/*
 * Keeps the registered UdpSocket instances in a list, routes each UdpApi call to the one with the
 * matching socketId, and answers with a not-found result when the id is unknown. It is also the
 * SocketCallback of every socket: events from a receive thread are packed into JSON and posted to
 * the UI thread as onUDPMessage or onUDPError notifications. closeAll closes and drops every
 * entry, and it is the only code here that removes entries.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class UdpSocketManager(private val activity: FinAppHomeActivity) : UdpSocket.SocketCallback {
    /**
     * Lookups scan the list by socketId, and the ids stay unique because createSocket refuses
     * duplicates.
     */
    private val udpSockets by lazy { mutableListOf<UdpSocket>() }

    fun createSocket(socketId: String): Boolean {
        return if (udpSockets.find {
                it.socketId == socketId
            } == null) {
            udpSockets.add(UdpSocket(socketId, this@UdpSocketManager))
            true
        } else {
            false
        }
    }

    fun bindPort(socketId: String, port: Int?): Pair<Int?, String?> {
        val socket = udpSockets.find {
            it.socketId == socketId
        }
        return if (socket != null) {
            socket.bind(port)
        } else {
            // A null port paired with this message makes UdpApi reply with the not-found text.
            Pair(null, socketNotFoundMessage(socketId))
        }
    }

    fun sendMessage(
        socketId: String,
        address: String,
        port: Int,
        message: ByteArray,
        offset: Int,
        length: Int
    ): String? {
        val socket = udpSockets.find {
            it.socketId == socketId
        }
        return if (socket != null) {
            socket.send(address, port, message, offset, length)
        } else {
            socketNotFoundMessage(socketId)
        }
    }

    fun closeSocket(socketId: String): Boolean {
        val socket = udpSockets.find {
            it.socketId == socketId
        }
        return if (socket != null) {
            // The socket stays in the list, so its id can be bound again but not created again.
            socket.close()
            true
        } else {
            false
        }
    }

    fun closeAll() {
        udpSockets.forEach {
            it.close()
        }
        udpSockets.clear()
    }

    /**
     * The payload carries no socketId, so the notification does not say which socket failed.
     */
    override fun onError(errMsg: String) {
        try {
            val payload = JSONObject()
                .put("errMsg", errMsg)
            // This runs on a socket's receive thread, so the notification is posted to the UI
            // thread.
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler("onUDPError", payload.toString(), 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMessage(
        socketId: String,
        address: String,
        family: String,
        port: Int,
        size: Int,
        message: String
    ) {
        try {
            val payload = JSONObject()
                .put("socketId", socketId)
                .put("address", address)
                .put("family", family)
                .put("port", port)
                .put("size", size)
                .put("message", message)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler("onUDPMessage", payload.toString(), 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun socketNotFoundMessage(socketId: String): String {
        return "UDP Socket with socketId \"$socketId\" does not exist"
    }
}
