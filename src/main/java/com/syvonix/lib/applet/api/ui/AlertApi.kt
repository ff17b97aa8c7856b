/*
 * Handles alertBeforeUnload by setting or clearing the dialog title of one page, which the hosting
 * activity looks up by webview id. When enable is true, the message text becomes the title;
 * otherwise the title is cleared.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.extensions.nullToZero
import org.json.JSONObject

internal class AlertApi(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "AlertModule"
        private const val ALERT_BEFORE_UNLOAD = "alertBeforeUnload"
    }

    override fun apis(): Array<String> {
        return arrayOf(ALERT_BEFORE_UNLOAD)
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param")
        when (event) {
            ALERT_BEFORE_UNLOAD -> {
                // optInt gives 0 for a missing key, and nullToZero turns a null param into 0, so
                // page 0 is the target in both cases.
                val webViewId = param?.optInt("webviewId").nullToZero()
                // Comparing with true makes a null param or a missing key count as disabled.
                val enable = param?.optBoolean("enable") == true
                (context as FinAppHomeActivity).invokePage(webViewId) {
                    if (enable) {
                        // optString returns an empty string for a missing message, so the title is
                        // then set to empty.
                        it.setDialogTitle(param?.optString("message") ?: "")
                    } else {
                        it.clearDialogTitle()
                    }
                }
            }
        }
    }
}
