/*
 * Erases a rectangle of the canvas to transparent: create reads x, y, width and height from the
 * JSON array, and onDraw clears that area.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import org.json.JSONArray

internal class ClipRectOp(private val array: JSONArray) : CanvasContext.TypedAction<RectF>() {

    override fun onDraw(canvas: Canvas, paint: CanvasPaint, t: RectF) {
        // Saving first lets restore drop the clip afterward, so later drawing is not confined to
        // this rectangle.
        canvas.save()
        canvas.clipRect(t)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }

    override fun create(): RectF {
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        val w = array.optDouble(2).toFloat()
        val h = array.optDouble(3).toFloat()
        // Width and height become the right and bottom edges: [10, 20, 30, 40] gives RectF(10, 20,
        // 40, 60).
        return RectF(x, y, x + w, y + h)
    }

}
