/*
 * Sets where drawn text sits relative to the x it is drawn at.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object TextAlignOp : (Canvas, CanvasPaint, Paint.Align) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Paint.Align) {
        paint.textAlign = t
    }
}
