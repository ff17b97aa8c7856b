package com.syvonix.lib.applet.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Base of the native layers placed over a page's web view (camera, canvas): children are
 * positioned by their margins; touches that hit no child pass on to the web view beneath.
 */
open class LayoutContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
