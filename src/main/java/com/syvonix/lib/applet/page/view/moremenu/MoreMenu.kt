package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The menu behind the navigation bar's more button: over a dimmed page, a panel with the host's
 * registered items, "Forward" (once the applet showed the share menu), "Back to home" (when the
 * page is not the home page) and "Cancel". A tap on the dimmed part closes it.
 */
class MoreMenu private constructor(context: Context) : FrameLayout(context) {

    interface MoreMenuListener {
        fun getCurrentUrl(): String?
        fun isShowBackToHome(): Boolean
        fun getViewId(): Int
        fun getPath(): String?
    }

    companion object {
        fun create(context: Context): MoreMenu = MoreMenu(context)
    }

    private val panel = LinearLayout(context)
    private var listener: MoreMenuListener? = null
    private var showForwardMenu = false

    init {
        visibility = GONE
        setBackgroundColor(ContextCompat.getColor(context, R.color.page_mask))
        setOnClickListener { hide() }
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(ContextCompat.getColor(context, R.color.page_panel_background))
        panel.isClickable = true
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        this.listener = listener
    }

    /** Landscape narrows the panel to 360dp, centred. */
    fun setOrientationLayout(orientation: Int) {
        val params = panel.layoutParams as LayoutParams
        params.width = if (orientation == Configuration.ORIENTATION_LANDSCAPE) dipToPx(360) else LayoutParams.MATCH_PARENT
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        panel.layoutParams = params
    }

    fun setShowForwardMenuByAppletApi(show: Boolean) {
        showForwardMenu = show
    }

    fun toggle() {
        if (visibility == VISIBLE) hide() else show()
    }

    fun hide() {
        visibility = GONE
    }

    private fun show() {
        panel.removeAllViews()
        val appId = DomainCrtCache.AppletHolder.getAppId()
        if (appId != null) {
            FinAppClient.appletHandler.getRegisteredMoreMenuItems(appId)?.forEach { item ->
                addItem(item.title) { onRegisteredItemClicked(appId, item) }
            }
        }
        if (showForwardMenu) {
            addItem(context.getString(R.string.page_more_menu_forward)) { forward() }
        }
        if (listener?.isShowBackToHome() == true) {
            addItem(context.getString(R.string.page_more_menu_back_home)) { backToHome() }
        }
        addItem(context.getString(R.string.cancel)) {}
        visibility = VISIBLE
    }

    private fun addItem(title: String, action: () -> Unit) {
        if (panel.childCount > 0) {
            panel.addView(View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.page_divider))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        }
        panel.addView(TextView(context).apply {
            text = title
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.page_panel_text))
            setOnClickListener {
                hide()
                action()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dipToPx(52)))
    }

    /** Asks the applet's service for its share message, as a share started from the menu. */
    private fun forward() {
        val listener = listener ?: return
        val params = JSONObject().put("from", "menu").put("path", listener.getPath())
        listener.getCurrentUrl()?.let { params.put("webViewUrl", it) }
        (context as? FinAppHomeActivity)?.notifyServiceSubscribeHandler("onShareAppMessage", params.toString(), listener.getViewId())
    }

    private fun backToHome() {
        val activity = context as? FinAppHomeActivity ?: return
        val params = JSONObject().put("url", "/" + activity.mAppConfig.rootPath.removePrefix("/"))
        activity.onPageEvent("reLaunch", params.toString(), null)
    }

    private fun onRegisteredItemClicked(appId: String, item: MoreMenuItem) {
        val listener = listener
        val path = listener?.getPath().orEmpty()
        val appInfo = JSONObject().put("appId", appId).put("path", path)
        listener?.getCurrentUrl()?.let { appInfo.put("webViewUrl", it) }
        FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(
            appId, path, item.id, appInfo.toString(), null, IgnoredAppletResult
        )
    }

    /** Nothing waits for the result of a registered item's click. */
    private object IgnoredAppletResult : IAppletHandler.IAppletCallback {
        override fun onCancel() {}
    }
}
