/*
 * Serves three keyboard and input events for the hosting home activity. It hides the soft
 * keyboard, reports the selected text range of the current page, and forwards input updates to a
 * page chosen by webview id. The hide path always reports success. The range query fails when
 * there is no current page or no range. An input update reports success only from inside the page
 * block.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONObject

internal class KeyboardApi(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    companion object {
        private const val TAG = "KeyboardModule"
        private const val EVENT_HIDE_KEYBOARD = "hideKeyboard"
        private const val EVENT_UPDATE_INPUT = "updateInput"
        private const val EVENT_GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_HIDE_KEYBOARD,
            EVENT_GET_SELECTED_TEXT_RANGE,
            EVENT_UPDATE_INPUT
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event params=$param")
        when (event) {
            EVENT_HIDE_KEYBOARD -> {
                hideKeyboard(callback)
            }
            EVENT_GET_SELECTED_TEXT_RANGE -> {
                sendSelectedTextRange(callback)
            }
            EVENT_UPDATE_INPUT -> {
                // getInt throws when webviewId is missing or cannot be read as an int, unlike the
                // optInt lookups used by the other handlers.
                val webViewId = param.getInt("webviewId")
                this.activity.invokePage(webViewId) {
                    // The whole param object, webviewId included, is passed to the page as JSON
                    // text.
                    it.currentPageCore.updateInputParams(param.toString())
                    callback.onSuccess(event.apiOk())
                }
            }
        }
    }

    private fun sendSelectedTextRange(callback: ICallback) {
        // A null current page or a null range falls through to onFail. Otherwise the pair is sent
        // as start and end; for example, (2, 5) becomes {"start":2,"end":5}.
        this.activity.currentPage?.getSelectedTextRange()?.let {
            callback.onSuccess(JSONObject().put("start", it.first).put("end", it.second))
        } ?: callback.onFail()
    }

    private fun hideKeyboard(callback: ICallback) {
        KeyboardUtils.hide(activity)
        // Success is sent with no data right after the hide request, whatever its effect.
        callback.onSuccess(null)
    }
}
