package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * What the host app decides for the applets it runs: close-button and more-menu handling, sharing,
 * grey-release configs and the user info it hands to applets.
 */
interface IAppletHandler {

    fun onNavigationBarCloseButtonClicked(appId: String)

    /**
     * The host answers through callback; appInfo and icon may be null.
     */
    fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        icon: Bitmap?,
        callback: IAppletCallback
    )

    /**
     * Nullable: a host may return no items for an applet.
     */
    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?

    fun shareAppMessage(appInfo: String, icon: Bitmap?, callback: IAppletCallback)

    /**
     * Nullable: a host may return no configs for an applet.
     */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    fun getUserInfo(): Map<String, String>?

    /** The host's answer to an applet request. */
    interface IAppletCallback {
        fun onCancel()
    }
}
