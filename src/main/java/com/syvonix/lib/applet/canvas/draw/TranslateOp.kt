/*
 * Moves the canvas origin by x and y read from a JSON array; create parses the offset and onDraw
 * applies it with Canvas.translate.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PointF
import org.json.JSONArray

internal class TranslateOp(private val array: JSONArray) : CanvasContext.TypedAction<PointF>() {

    override fun onDraw(canvas: Canvas, paint: CanvasPaint, t: PointF) {
        canvas.translate(t.x, t.y)
    }

    override fun create(): PointF {
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        return PointF(x, y)
    }

}
