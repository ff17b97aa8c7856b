package com.syvonix.lib.applet.model

/**
 * Colour ("#RRGGBB") and size (dp) of an input's placeholder.
 */
data class PlaceholderStyle(val color: String, val fontSize: Float)
