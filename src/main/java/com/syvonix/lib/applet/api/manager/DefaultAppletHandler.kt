/*
 * Supplies do-nothing answers for applet host callbacks: clicks on the close button or on
 * registered menu items are ignored, and every query for menu items, gray version configs or user
 * info returns null.
 */
package com.syvonix.lib.applet.api.manager

import android.graphics.Bitmap
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler

class DefaultAppletHandler : IAppletHandler {
    override fun onNavigationBarCloseButtonClicked(appId: String) {
    }

    override fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        icon: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
    }

    override fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>? {
        return null
    }

    override fun shareAppMessage(
        appInfo: String,
        icon: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
        // Sharing is refused by cancelling at once, so the caller's callback still completes.
        callback.onCancel()
    }

    override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
        return null
    }

    override fun getUserInfo(): Map<String, String>? {
        return null
    }


}
