/*
 * Answers "getMenuButtonBoundingClientRect" with the landscape and portrait bounds of the host's
 * menu button container, as computed by MenuHandler. Other events receive no callback.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class MenuButtonRectApi(activity: Activity) : BaseApi(activity) {

    private val menuHandler: MenuHandler by lazy {
        MenuHandler(activity)
    }

    override fun apis(): Array<String> = arrayOf("getMenuButtonBoundingClientRect")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> {
                respondMenuButtonRect(callback)
            }
            else -> {

            }
        }
    }

    private fun respondMenuButtonRect(callback: ICallback) {
        // The constructor takes any Activity, so a host that is not a FinAppHomeActivity, or one
        // with no buttonContainer, ends in onFail with no message.
        val homeActivity = getContext() as? FinAppHomeActivity
        if (homeActivity == null) {
            callback.onFail()
            return
        }
        val buttonContainer = homeActivity.buttonContainer
        if (buttonContainer == null) {
            callback.onFail()
            return
        }
        callback.onSuccess(menuHandler.getMenuButtonRect(buttonContainer))
    }
}
