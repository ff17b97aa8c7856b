/*
 * Exposes one event, "authorize", through the BaseApi apis and invoke pair, and answers each call
 * to it with success and a null result.
 */
package com.syvonix.lib.applet.api.miniprogram

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

/**
 * 授权处理类
 */
internal class AuthorizeApi(activity: Activity) : BaseApi(activity) {

    companion object {
        const val API_AUTHORIZE = "authorize"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_AUTHORIZE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            // Any other event falls through the when, so its callback is never called.
            API_AUTHORIZE -> authorize(param, callback)
        }
    }

    private fun authorize(param: JSONObject, callback: ICallback) {
        callback.onSuccess(null)
    }
}
