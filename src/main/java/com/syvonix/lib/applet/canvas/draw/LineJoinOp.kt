/*
 * Sets the stroke join on the paint, used by strokes drawn with it afterwards.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object LineJoinOp : (Canvas, CanvasPaint, Paint.Join) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Paint.Join) {
        paint.strokeJoin = t
    }
}
