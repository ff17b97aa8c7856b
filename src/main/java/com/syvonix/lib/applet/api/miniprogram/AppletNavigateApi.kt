/*
 * Exposes four mini-program navigation events and forwards each of them, together with activity
 * results, to a single AppletNavigateModuleHandler built from the activity and ApiListener.
 */
package com.syvonix.lib.applet.api.miniprogram

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AppletNavigateApi(activity: Activity, apiListener: ApiListener) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "navigateToMiniProgram",
            "navigateBackMiniProgram",
            "goToMiniProgram",
            "exitMiniProgram"
        )
    }

    /**
     * An event outside these four matches no branch, and its callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "navigateToMiniProgram" -> {
                appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            }
            "navigateBackMiniProgram" -> {
                appletNavigateModuleHandler.navigateBack(param, callback)
            }
            "goToMiniProgram" -> {
                appletNavigateModuleHandler.goToMiniProgram(param, callback)
            }
            "exitMiniProgram" -> {
                appletNavigateModuleHandler.closeMiniProgram(callback)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback) {
        appletNavigateModuleHandler.handleActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * by lazy defers building the handler until the first invoke or onActivityResult, and that
     * same instance then serves every later call on this API.
     */
    private val appletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(activity, apiListener)
    }
}
