/*
 * Exposes the footer bar text color resource id as a static field that Java code can read.
 */
package com.syvonix.lib.applet

object AppletColors {
    @JvmField val default_footer_bar_text_color = R.color.page_footer_bar_text_color
}
