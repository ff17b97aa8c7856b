/*
 * Handles tab bar calls from an applet: badges, red dots, visibility, style, and item text and
 * icons. invoke fetches the current page once. It then refuses every event with a custom TabBar
 * error when that page's app config uses a custom tab bar, before any event-specific check. Badge
 * events go through the activity with the index and text. The other events act on the page, and a
 * null page skips the change while success is still reported.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class TabBarApi(
        private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf(
            "setTabBarBadge",
            "removeTabBarBadge",
            "showTabBarRedDot",
            "hideTabBarRedDot",
            "showTabBar",
            "hideTabBar",
            "setTabBarStyle",
            "setTabBarItem"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Read once and shared by all branches. It is null when there is no page manager or no
        // current page, and then the custom tab bar check below does not apply.
        val page = activity.pageManager?.getCurrentPage()
        // Reads the tab index; fails the callback and yields null when it is missing
        val indexSupplier: () -> Int? = {
            if (param.has("index")) {
                // getInt throws if index is present but cannot be read as an int.
                param.getInt("index")
            } else {
                callback.onFail()
                null
            }
        }
        // This runs before the event is dispatched, so badge calls are refused here too, even
        // though they use the activity rather than the page.
        if (page?.getAppConfig()?.isCustomTabBar == true) {
            callback.onFail(JSONObject().put("errMsg", "custom TabBar"))
            return
        }

        when (event) {

            "setTabBarBadge" -> {
                setTabBarBadge(param, callback)
            }
            "removeTabBarBadge" -> {
                removeTabBarBadge(param, callback)
            }
            "showTabBarRedDot" -> {
                // A missing index fails through indexSupplier; otherwise each branch below
                // succeeds, with or without a page, as the badge calls do.
                indexSupplier()?.let {
                    page?.setTabItemRedDot(it, true)
                    callback.onSuccess(null)
                }
            }
            "hideTabBarRedDot" -> {
                indexSupplier()?.let {
                    page?.setTabItemRedDot(it, false)
                    callback.onSuccess(null)
                }
            }
            "showTabBar" -> {
                // A missing animation flag defaults to false, so the bar is shown without
                // animation.
                page?.setTabBarVisible(true, param.optBoolean("animation"))
                callback.onSuccess(null)
            }
            "hideTabBar" -> {
                page?.setTabBarVisible(false, param.optBoolean("animation"))
                callback.onSuccess(null)
            }
            "setTabBarStyle" -> {
                // Missing style keys arrive as empty strings from optString, so all four values
                // are always passed.
                page?.setTabBarStyle(
                        param.optString("color"),
                        param.optString("selectedColor"),
                        param.optString("backgroundColor"),
                        param.optString("borderStyle")
                )
                callback.onSuccess(null)
            }
            "setTabBarItem" -> {
                // Here index is required, while text and both icon paths default to empty strings.
                indexSupplier()?.let {
                    page?.setTabBarItem(
                            it,
                            param.optString("text"),
                            param.optString("iconPath"),
                            param.optString("selectedIconPath")
                    )
                    callback.onSuccess(null)
                }
            }
        }
    }

    private fun setTabBarBadge(param: JSONObject, callback: ICallback) {
        // Only an empty param object fails. For example, {"text":"3"} without index sets the badge
        // on index 0, because optInt defaults to 0.
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val index = param.optInt("index")
        val text = param.optString("text")
        activity.setTabBarBadge(index, text)
        callback.onSuccess(null)
    }

    private fun removeTabBarBadge(param: JSONObject, callback: ICallback) {
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val index = param.optInt("index")
        // Passing null text removes the badge through the same activity call that sets it.
        activity.setTabBarBadge(index, null)
        callback.onSuccess(null)
    }
}
