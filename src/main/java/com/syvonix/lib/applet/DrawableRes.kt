/*
 * Exposes the loading dot drawable resource id as a static field that Java code can read.
 */
package com.syvonix.lib.applet

object DrawableRes {
    @JvmField val appletLoadingDot = R.drawable.applet_loading_dot
}
