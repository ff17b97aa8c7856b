/*
 * Scrolls the current page for pageScrollTo. scrollTop is converted from dip to pixels, and the
 * duration is passed through as given.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.extensions.dipToPx
import org.json.JSONObject

internal class PageScrollApi(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("pageScrollTo")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> {
                scrollPage(param, callback)
            }
        }
    }

    private fun scrollPage(param: JSONObject, callback: ICallback) {
        // Only an empty param object fails. A non-empty object that lacks scrollTop or duration
        // uses 0 for the missing value.
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val scrollTop = dipToPx(activity, param.optInt("scrollTop"))
        val duration = param.optInt("duration")
        // With no current page nothing scrolls, yet success is still reported below.
        activity.currentPage?.scrollPageTo(scrollTop, duration)
        callback.onSuccess(null)
    }
}
