package com.syvonix.lib.applet.page.components.coverview.model

/**
 * Place and size of a component on the page, in dp.
 */
data class Position(
    val left: Float?,
    val top: Float?,
    val width: Float?,
    val height: Float?
)
