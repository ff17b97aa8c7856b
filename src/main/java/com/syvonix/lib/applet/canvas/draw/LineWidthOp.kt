/*
 * Sets the paint's stroke width as given, with no range check or scaling.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object LineWidthOp : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        paint.strokeWidth = t
    }
}
