/*
 * Checks a "reportApmMonitor" request and passes it to the "recordApmMonitorEvent" server API. The
 * event's fields are taken from param, and the host FinAppHomeActivity reaches that API over its
 * IPC bridge. The data goes from param into RecordApmMonitorAction, which keeps the checked
 * values. From there it goes to RecordApmMonitorCall, which receives the IpcBridge and adds the
 * app's identity and version data. The callback gets onFail for each rejected input, and gets
 * onSuccess or onFail when the bridge call runs.
 */
package com.syvonix.lib.applet.api.miniprogram

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcBridge
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

internal class ReportApmMonitorApi(activity: Activity) : BaseApi(activity) {

    companion object {
        private const val API_REPORT_APM_MONITOR = "reportApmMonitor"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_REPORT_APM_MONITOR
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_REPORT_APM_MONITOR -> reportApmMonitor(param, callback)
        }
    }

    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        // An empty param fails before any field is read.
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val eventType = param.optString("eventType")
        // optString gives an empty string for a missing key, so a missing, empty or
        // whitespace-only eventType is rejected here.
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong gives 0 when the key is missing or not a number. Any value below 1, such as 0 or
        // -5, is replaced by the current time, while 42 is kept as it is.
        val timestamp = param.optLong("timestamp").let {
            if (it < 1) System.currentTimeMillis() else it
        }
        // The payload may be null, and it is later sent either as its toString text or as null.
        val payload = param.optJSONObject("payload")

        // Only a FinAppHomeActivity can reach the IPC server, so any other context fails at once.
        val activity = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
        } else {
            // The action is handed to DomainCrtCache.execute instead of being invoked here, so
            // when it runs depends on that method.
            DomainCrtCache.execute {
                RecordApmMonitorAction(activity, eventType, eventName, timestamp, payload, callback).invoke()
            }
        }
    }

    /**
     * Holds the checked values so that the deferred work uses them and does not read param again.
     */
    private class RecordApmMonitorAction(
        private val activity: FinAppHomeActivity,
        private val eventType: String,
        private val eventName: String,
        private val timestamp: Long,
        private val payload: JSONObject?,
        private val callback: ICallback
    ) : () -> Unit {
        override fun invoke() {
            activity.invokeAidlServerApi(
                "recordApmMonitorEvent",
                RecordApmMonitorCall()
            )
        }

        /**
         * This class is inner so that it can read the activity and the checked fields of the
         * enclosing action.
         */
        private inner class RecordApmMonitorCall : (IpcBridge) -> Unit {
            override fun invoke(bridge: IpcBridge) {
                recordEvent(bridge)
            }

            fun recordEvent(bridge: IpcBridge) {
                try {
                    // The app identity fields are read when the bridge call runs, not when the
                    // request arrived.
                    val appInfo = activity.mFinAppInfo
                    val appId = activity.mAppId
                    val appVersion = appInfo.appVersion
                    // A null sequence is sent as 0.
                    val sequence = appInfo.sequence ?: 0
                    val grayVersion = appInfo.isGrayVersion
                    val frameworkVersion = appInfo.frameworkVersion
                    val groupId = appInfo.groupId
                    val finStoreApiServer = activity.finStoreConfig.apiServer
                    bridge.recordApmMonitorEvent(
                        appId,
                        appVersion,
                        sequence,
                        grayVersion,
                        frameworkVersion,
                        groupId,
                        finStoreApiServer,
                        eventType,
                        eventName,
                        timestamp,
                        payload?.toString()
                    )
                    callback.onSuccess(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail()
                }
            }
        }
    }
}
