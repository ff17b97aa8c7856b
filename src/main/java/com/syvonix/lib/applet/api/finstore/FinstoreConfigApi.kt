/*
 * Answers "getFinstoreConfig" with the store configuration held by FinAppHomeActivity, wrapped in
 * a JSONObject; an empty value or any exception yields onFail instead.
 */
package com.syvonix.lib.applet.api.finstore

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class FinstoreConfigApi(private val activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("getFinstoreConfig")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getFinstoreConfig" -> {
                respondFinstoreConfig(callback)
            }
        }
    }

    private fun respondFinstoreConfig(callback: ICallback) {
        try {
            // If the activity is not a FinAppHomeActivity the cast throws; that exception, like
            // one from building the JSONObject, is caught below and reported as onFail.
            val finStoreConfig = (activity as FinAppHomeActivity).getFinStoreApp()
            if (finStoreConfig.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(finStoreConfig))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
