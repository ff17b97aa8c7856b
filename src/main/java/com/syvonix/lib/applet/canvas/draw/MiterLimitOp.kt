/*
 * Sets the paint's stroke miter limit, which only matters for MITER joins.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object MiterLimitOp : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        paint.strokeMiter = t
    }
}
