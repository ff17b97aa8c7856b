/*
 * Rotates the canvas by an angle read in radians from the JSON array and converted to degrees for
 * Canvas.rotate.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.extensions.nanOrDefault
import org.json.JSONArray

internal class RotateOp(private val array: JSONArray) : CanvasContext.TypedAction<Float>() {

    override fun onDraw(canvas: Canvas, paint: CanvasPaint, t: Float) {
        rotate(canvas, paint, t)
    }

    fun rotate(canvas: Canvas, paint: CanvasPaint, t: Float) {
        canvas.rotate(t)
    }

    override fun create(): Float {
        // A NaN angle from a missing entry is passed to nanOrDefault with 0.
        val rad = array.optDouble(0).nanOrDefault(0).toDouble()
        // Example: 1.5708 radians becomes about 90 degrees.
        return Math.toDegrees(rad).toFloat()
    }

}
