package com.syvonix.lib.applet

/**
 * View ids of the page layout and of views the SDK creates, and the keys of view tags.
 */
object AppletIds {
    /**
     * Each id is a static field for Java callers, e.g. AppletIds.ROOT_LAYOUT.
     */
    @JvmField val ROOT_LAYOUT = R.id.page_root_layout
    @JvmField val NAV_BAR_ANCHOR = R.id.page_nav_bar_anchor
    @JvmField val CUSTOM_NAV_CONTAINER = R.id.page_custom_nav_container
    @JvmField val DEFAULT_NAV_CONTAINER = R.id.page_default_nav_container
    @JvmField val TOP_TAB_CONTAINER = R.id.page_top_tab_container
    @JvmField val BOTTOM_TAB_CONTAINER = R.id.page_bottom_tab_container
    @JvmField val PAGE_CONTAINER = R.id.page_container
    @JvmField val COVER_LAYOUT = R.id.page_cover_layout
    @JvmField val refreshIndicator = R.id.page_refresh_indicator
    @JvmField val cameraLayout = R.id.applet_camera_layout
    @JvmField val statusBarId = R.id.applet_status_bar
    /**
     * Keys for View.setTag(key, value), which takes a resource id as its key.
     */
    @JvmField val rememberedRunnableTag = R.id.applet_remembered_runnable_tag
    @JvmField val HOLD_KEYBOARD_TAG = R.id.applet_hold_keyboard_tag
}
