package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FillTextOp : Function3<Canvas, CanvasPaint, CanvasContext.TextParams, Unit> {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: CanvasContext.TextParams) {
        val text = t.text
        val x = t.x
        // The y value is taken through adjustBaselineY, so the text baseline setting is applied before
        // drawing.
        val y = paint.adjustBaselineY(t.y)
        paint.applyFill()
        canvas.drawText(text, x, y, paint)
    }

}
