/*
 * Sets the stroke cap on the paint, which shapes the ends of strokes drawn with it afterwards.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object LineCapOp : (Canvas, CanvasPaint, Paint.Cap) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Paint.Cap) {
        paint.strokeCap = t
    }
}
