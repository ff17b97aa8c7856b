package com.syvonix.lib.applet.page.view.moremenu

/**
 * An item the host app registers for the more menu (IAppletHandler.getRegisteredMoreMenuItems);
 * a tap is reported with its id (onRegisteredMoreMenuItemClicked).
 */
data class MoreMenuItem(val id: String, val title: String)
