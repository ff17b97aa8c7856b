package com.syvonix.lib.applet.model

/**
 * Place and size of a native component on the page, in dp.
 */
data class Position(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
