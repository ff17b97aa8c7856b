/*
 * Draws the text at x and an adjusted y: adjustBaselineY shifts y, and applyStroke runs on the
 * paint before drawText uses it.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object StrokeTextOp : Function3<Canvas, CanvasPaint, CanvasContext.TextParams, Unit> {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: CanvasContext.TextParams) {
        val text = t.text
        val x = t.x
        val y = paint.adjustBaselineY(t.y)
        paint.applyStroke()
        canvas.drawText(text, x, y, paint)
    }

}
