package com.syvonix.lib.applet.model

/**
 * Place and look of a native input or text area, lengths in dp, colours as "#RRGGBB" text.
 */
data class Style(
    val width: Float,
    val height: Float,
    val left: Float,
    val top: Float,
    val marginBottom: Float,
    val color: String,
    val backgroundColor: String,
    val fontSize: Float,
    val textAlign: String?,
    val borderTopLeftRadius: Float?,
    val borderTopRightRadius: Float?,
    val borderBottomRightRadius: Float?,
    val borderBottomLeftRadius: Float?
)
