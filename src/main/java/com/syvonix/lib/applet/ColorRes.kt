/*
 * Exposes the applet loading border color resource id as a static field for Java callers.
 */
package com.syvonix.lib.applet

object ColorRes {
    @JvmField val appletLoadingBorder = R.color.applet_loading_border
}
