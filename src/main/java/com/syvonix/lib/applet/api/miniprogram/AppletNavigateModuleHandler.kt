/*
 * Carries out mini-program navigation for the running applet: opening another applet, returning to
 * the applet that opened this one, opening an applet from an info string, and moving the host task
 * to the background. Each navigating method first checks its input against the current applet's
 * ids held in AppletHolder and calls onFail early on bad input. The switch itself happens through
 * a service obtained from apiListener.withService. A RemoteException from that service is turned
 * into onFail, and success is reported only after the service call returns without throwing.
 */
package com.syvonix.lib.applet.api.miniprogram

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

class AppletNavigateModuleHandler(
    private val activity: Activity, private val apiListener: ApiListener
) {

    /**
     * This instance turns extraData into a Gson tree and serializes StartParams for the service
     * calls.
     */
    private val gSon by lazy {
        Gson()
    }

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            "AppletNavigateModuleHandler",
            String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param)
        )
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.onFail()
            return
        }
        // The current applet's id comes from appletState, not from appInfo.fromAppId as
        // navigateBack uses; navigating to the applet itself is refused.
        val fromAppId = AppletHolder.appletState.appId
        if (appId == fromAppId) {
            callback.onFail()
            return
        }
        val path = param.optString("path")
        val pathAndQuery = mutableMapOf<String, String>()
        // For example, "pages/index?a=1" gives path "pages/index" and query "a=1"; "pages/index"
        // has no "?", so the whole string is the path and no query key is stored.
        pathAndQuery["path"] = path.substringBefore("?", path)
        val query = path.substringAfter("?", "")
        if (query.isNotEmpty()) {
            pathAndQuery["query"] = query
        }
        val extraContent = JsonObject().apply {
            add("appId", JsonPrimitive(appId))
            // opt returns null when extraData is absent, and then the key is left out; otherwise
            // Gson reparses the value's toString() form, so a JSONObject value becomes a
            // JsonElement under extraData.
            param.opt("extraData")?.apply {
                add("extraData", gSon.fromJson(this.toString(), JsonElement::class.java))
            }
        }

        val envVersion = param.optString("envVersion")
        when (envVersion.length) {
            0 -> null
            else -> null
        }

        // A missing query key makes pathAndQuery["query"] null, so StartParams receives null
        // rather than an empty string.
        val startParams =
            FinAppInfo.StartParams(
                pathAndQuery["path"], pathAndQuery["query"], null, extraContent = extraContent
            )
        apiListener.withService("navigateToApp") { service ->
            try {
                val apiServer = AppletHolder.appInfo.finStoreConfig.apiServer
                // With no apiServer configured, the plain navigateToApp is used; otherwise
                // navigateToAppWithServer receives the server along with the same three arguments.
                if (TextUtils.isEmpty(apiServer)) {
                    service.navigateToApp(appId, gSon.toJson(startParams), fromAppId)
                } else {
                    service.navigateToAppWithServer(
                        apiServer, appId, gSon.toJson(startParams), fromAppId
                    )
                }
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    fun navigateBack(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            "AppletNavigateModuleHandler",
            String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param)
        )
        // The return target is appInfo.fromAppId, the applet that opened this one; if it is null
        // or blank there is nowhere to go back to, so the call fails before contacting the
        // service.
        val fromAppId = AppletHolder.appInfo.fromAppId
        if (fromAppId.isNullOrBlank()) {
            FinAppTrace.d("AppletNavigateModuleHandler", "navigateBackMiniProgram fromAppId is $fromAppId")
            callback.onFail()
            return
        }

        val extraData = param.opt("extraData")

        apiListener.withService("navigateBackApp") { service ->
            try {
                val finAppId = AppletHolder.appletState.appId

                // extraData is sent in its string form, or as "{}" when it is absent.
                service.navigateBack(finAppId, extraData?.toString() ?: "{}", fromAppId)

                // fromAppId is cleared only after the service call returns, so a repeated back
                // call then fails at the check above; if navigateBack throws, fromAppId is kept
                // and a retry is still possible.
                AppletHolder.appInfo.fromAppId = null

                callback.onSuccess(null)
                activity.moveTaskToBack(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    fun goToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            "AppletNavigateModuleHandler",
            String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param)
        )
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.onFail()
            return
        }
        val fromAppId = AppletHolder.appletState.appId
        if (appId == fromAppId) {
            callback.onFail()
            return
        }

        // info is passed to openApp unparsed and must be non-empty; the same appId checks as in
        // navigateToMiniProgram run first.
        val info = param.optString("info")
        if(TextUtils.isEmpty(info)) {
            callback.onFail()
            return
        }
        apiListener.withService("navigateToApp") { service ->
            try {
                service.openApp(appId, info)
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }


    /**
     * Only a result other than RESULT_OK reaches the callback, as onCancel; requestCode and data
     * are not read.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
        }
    }

    fun closeMiniProgram(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        // moveTaskToBack(true) sends the whole task to the background instead of finishing the
        // activity, and success is reported right after without waiting.
        activity.moveTaskToBack(true)
        callback.onSuccess(null)
    }
}
