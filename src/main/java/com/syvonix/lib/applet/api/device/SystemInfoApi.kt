/*
 * Provides device system information to applets, both asynchronously and synchronously, from one
 * SystemInfoProvider created with the handler. getSystemInfoSync is answered by invokeSync as a
 * JSON string with errMsg added. getSystemInfo goes through invoke and replies via the callback.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class SystemInfoApi(context: Context) : ApiHandler(context) {

    private val systemInfo = SystemInfoProvider(context)

    override fun apis(): Array<String> {
        return arrayOf("getSystemInfo", "getSystemInfoSync")
    }

    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> getSystemInfoSyncResult()
            else -> null
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> getSystemInfo(callback)
        }
    }

    private fun getSystemInfoSyncResult(): String? {
        try {
            // Without system info this yields the text "null".
            return systemInfo.info()?.put("errMsg", "getSystemInfoSync:ok").toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Any exception while building the string is printed and yields null instead of
        // propagating to the caller.
        return null
    }

    private fun getSystemInfo(callback: ICallback) {
        val info = systemInfo.info()
        // Missing info is reported as a cancel rather than a failure or success.
        if (info == null) {
            callback.onCancel()
        } else {
            callback.onSuccess(info)
        }
    }
}
