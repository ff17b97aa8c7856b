package com.syvonix.lib.applet.model

/**
 * One entry of app.json's tabBar list; pagePath carries the ".html" suffix the container uses.
 */
class TabItemInfo(
    @JvmField val pagePath: String?,
    @JvmField val text: String?,
    @JvmField val iconPath: String?,
    @JvmField val selectedIconPath: String?
)
