package com.syvonix.lib.applet.page.components.coverview.model

/**
 * Look of a cover view (style), also the end state of animateCoverView (finalStyle); lengths in dp,
 * rotate in degrees, colours as CSS-like strings.
 */
data class CoverStyle(
    val left: Float?,
    val top: Float?,
    val opacity: Float?,
    val rotate: Float?,
    val scaleX: Float?,
    val scaleY: Float?,
    val bgColor: String?,
    val borderColor: String?,
    val borderWidth: Float?,
    val borderRadius: Float?
)
