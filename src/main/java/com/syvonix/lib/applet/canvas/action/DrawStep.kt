/*
 * A named drawing unit with start and stop hooks around its canvas drawing.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas

internal interface DrawStep {
    var name: String
    fun start()
    fun draw(canvas: Canvas)
    fun stop()
}
