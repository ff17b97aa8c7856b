/*
 * Declares the toast, loading, navigation, navigation bar, pull-down refresh and background events
 * this handler accepts. Each one is passed unchanged to the listener given at construction. The
 * listener receives the event name, the parameters as JSON text and the callback, so answering the
 * call is left to it.
 */
package com.syvonix.lib.applet.api.ui

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import org.json.JSONObject

internal class PageEventApi(
    mActivity: Activity,
    private val mListener: OnEventListener
) : BaseApi(mActivity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "showToast",
            "hideToast",
            "showLoading",
            "hideLoading",
            "switchTab",
            "navigateTo",
            "redirectTo",
            "reLaunch",
            "navigateBack",
            "setNavigationBarTitle",
            "setNavigationBarColor",
            "showNavigationBarLoading",
            "hideNavigationBarLoading",
            "startPullDownRefresh",
            "stopPullDownRefresh",
            "setBackgroundTextStyle",
            "setBackgroundColor"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Every event that reaches invoke is forwarded, and none is checked against the names in
        // apis().
        mListener.onPageEvent(event, param.toString(), callback)
    }
}
