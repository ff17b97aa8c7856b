/*
 * Sets the paint's text size as given, with no unit conversion or range check.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FontSizeOp : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        paint.textSize = t
    }
}
