/*
 * Exposes the page layout resource id as a static field for Java callers.
 */
package com.syvonix.lib.applet

object ResourceLayouts {
    @JvmField val PAGE_LAYOUT = R.layout.page_layout
}
