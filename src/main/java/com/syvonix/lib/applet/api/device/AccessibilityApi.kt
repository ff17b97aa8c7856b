/*
 * Answers the applet event checkIsOpenAccessibility with a single boolean "open". The value comes
 * from the system AccessibilityManager. It is true only when accessibility and touch exploration
 * are both on and at least one spoken-feedback service is enabled.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("checkIsOpenAccessibility")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "checkIsOpenAccessibility" -> checkAccessibility(callback)
        }
    }

    private fun checkAccessibility(callback: ICallback) {
        val am = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
        val open = am?.isEnabled ?: false
        val touch = am?.isTouchExplorationEnabled ?: false
        // A missing manager, either flag off, or an empty service list makes the result false. For
        // example, accessibility on with touch exploration off skips the service query and reports
        // open false.
        val list = if (open && touch) {
            am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        } else {
            null
        }
        val enable = open && touch && list != null && list.size > 0
        val res = JSONObject().put("open", enable)
        FinAppTrace.d("InnerApi", "checkIsOpenAccessibility res : $res")
        callback.onSuccess(res)
    }
}
