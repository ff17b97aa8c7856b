/*
 * Keeps the SocketTask instances of one FinAppHomeActivity, found by socketId, and turns their
 * events into service notifications. Calls from the API return null on success or an error string.
 * Events from OkHttp threads are moved to the UI thread and sent as JSON text through
 * notifyServiceSubscribeHandler as onSocketOpen, onSocketMessage, onSocketClose or onSocketError.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import okio.ByteString

class SocketTaskManager(private val activity: FinAppHomeActivity) : SocketTask.SocketCallback {

    /**
     * Searched by socketId; only connect adds and only closeAll removes, so a closed socket's task
     * can still be found by its id.
     */
    private val socketTasks by lazy {
        mutableListOf<SocketTask>()
    }

    fun connect(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? {
        // Reusing the task with the same id, its old socket is first closed with code 1000; for a
        // fresh task that close just returns false.
        val socketTask = socketTasks.firstOrNull { it.socketId == socketId } ?: SocketTask(
            socketId,
            this
        )
        socketTask.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        val errMsg = socketTask.connect(url, header, protocols, timeout)
        // On a protocol error the task is not added, so send and close report that the id does not
        // exist.
        if (errMsg != null) {
            return errMsg
        }

        socketTasks.add(socketTask)
        return null
    }

    /**
     * Closing before clearing means every socket gets code 1000, and later calls find no task.
     */
    fun closeAll() {
        socketTasks.forEach {
            it.close(1000, "applet destroy")
        }
        socketTasks.clear()
    }

    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        val socketTask = socketTasks.firstOrNull { it.socketId == socketId }
        if (socketTask != null) {
            // A false from close, e.g. never connected or already closing, becomes "failed to
            // close"; the task stays in the list.
            return if (!socketTask.close(code, reason)) {
                "failed to close"
            } else {
                null
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
    }

    fun sendBinary(socketId: String, data: ByteString): String? {
        val socketTask = socketTasks.firstOrNull { it.socketId == socketId }
        if (socketTask != null) {
            return if (!socketTask.sendBytes(data)) {
                "failed to send"
            } else {
                null
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
    }

    fun sendText(socketId: String, data: String): String? {
        val socketTask = socketTasks.firstOrNull { it.socketId == socketId }
        if (socketTask != null) {
            return if (!socketTask.sendText(data)) {
                "failed to send"
            } else {
                null
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
    }


    /*-----------------------socket-callback--------------------*/

    override fun onError(socketId: String, errMsg: String) {
        // On a failure this arrives right after onClose with code -1 and the same message.
        activity.runOnUiThread {
            val jsonParam = JSONObject().put("socketId", socketId).put("errMsg", errMsg)
            activity.notifyServiceSubscribeHandler("onSocketError", jsonParam.toString(), 0)
        }
    }

    override fun onMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            val jsonParam = JSONObject()
            jsonParam.put("socketId", socketId)
            jsonParam.put("data", data)
            activity.notifyServiceSubscribeHandler("onSocketMessage", jsonParam.toString(), 0)
        }
    }

    override fun onClose(socketId: String, code: Int, reason: String?) {
        activity.runOnUiThread {
            val jsonParam = JSONObject()
            jsonParam.put("socketId", socketId)
            jsonParam.put("code", code)
            jsonParam.put("reason", reason)
            activity.notifyServiceSubscribeHandler("onSocketClose", jsonParam.toString(), 0)
        }
    }

    /**
     * Binary frames share the onSocketMessage event with text and are marked by isBase64, with the
     * bytes Base64-encoded, e.g. 0x01 0x02 becomes "AQI=".
     */
    override fun onBinaryMessage(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            val jsonParam = JSONObject()
            jsonParam.put("socketId", socketId)
            jsonParam.put("data", data.base64())
            jsonParam.put("isBase64", true)
            activity.notifyServiceSubscribeHandler("onSocketMessage", jsonParam.toString(), 0)
        }
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        activity.runOnUiThread {
            val jsonParam = JSONObject()
            jsonParam.put("socketId", socketId)
            // The header object is nested as JSON, not as a string.
            jsonParam.put("header", header)
            activity.notifyServiceSubscribeHandler("onSocketOpen", jsonParam.toString(), 0)
        }
    }
}
