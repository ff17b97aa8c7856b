/*
 * Shows or hides the current page's forward menu for the showShareMenu and hideShareMenu events.
 * Each handler reads an optional "menus" array, keeps only "shareAppMessage" and "shareTimeline"
 * entries, then acts on the page returned by FinAppHomeActivity.getCurrentPage(). Both report
 * onSuccess(null) in every case, including when there is no current page.
 */
package com.syvonix.lib.applet.api.sharemenu

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class ShareMenuApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> {
                showShareMenu(param, callback)
            }
            "hideShareMenu" -> {
                hideShareMenu(param, callback)
            }
        }
    }

    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        // Default when param is empty or "menus" is missing or empty; a non-empty array replaces
        // it, so ["foo"] leaves the list empty and no menu is shown.
        val menus = arrayListOf("shareAppMessage")
        if (!param.isEmpty()) {
            val array = param.optJSONArray("menus")
            if (array != null && array.length() > 0) {
                menus.clear()
                for (i in 0 until array.length()) {
                    when (array.optString(i)) {
                        "shareAppMessage", "shareTimeline" -> {
                            // Duplicates are kept, which changes nothing because the list is only
                            // checked with contains.
                            menus.add(array.optString(i))
                        }
                    }
                }
            }
        }
        // Either name leads to the same showForwardMenu call; the timeline entry gets no separate
        // handling.
        if (menus.contains("shareAppMessage") || menus.contains("shareTimeline")) {
            activity.getCurrentPage()?.showForwardMenu()
        }
        callback.onSuccess(null)
    }

    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        // Hiding defaults to both names when no usable "menus" array is given.
        val menus = arrayListOf("shareAppMessage", "shareTimeline")
        if (!param.isEmpty()) {
            val array = param.optJSONArray("menus")
            if (array != null && array.length() > 0) {
                menus.clear()
                for (i in 0 until array.length()) {
                    when (array.optString(i)) {
                        "shareAppMessage", "shareTimeline" -> {
                            menus.add(array.optString(i))
                        }
                    }
                }
            }
        }
        // If filtering left neither name, e.g. menus ["foo"], both are restored, so unrecognized
        // input hides as the default does.
        if (!menus.contains("shareAppMessage") && !menus.contains("shareTimeline"))
            menus.addAll(arrayListOf("shareAppMessage", "shareTimeline"))
        // Only "shareAppMessage" triggers hideForwardMenu; menus ["shareTimeline"] hides nothing
        // yet still reports success.
        if (menus.contains("shareAppMessage")) {
            activity.getCurrentPage()?.hideForwardMenu()
        }
        callback.onSuccess(null)
    }
}
