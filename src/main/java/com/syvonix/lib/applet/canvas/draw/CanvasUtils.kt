/*
 * Erases every pixel of the canvas to fully transparent.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff

fun Canvas.clear() {
    drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}
