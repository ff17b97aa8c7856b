/*
 * Reads the six numbers of a cubic Bézier step from its JSON data, in array order, into
 * BezierCurveTo on each invoke; absent or non-numeric entries become 0.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class BezierArgs(private val array: JSONArray) : () -> CanvasContext.BezierCurveTo {

    override fun invoke(): CanvasContext.BezierCurveTo {
        return CanvasContext.BezierCurveTo(
            array.optDouble(0, 0.0).toFloat(),
            array.optDouble(1, 0.0).toFloat(),
            array.optDouble(2, 0.0).toFloat(),
            array.optDouble(3, 0.0).toFloat(),
            array.optDouble(4, 0.0).toFloat(),
            array.optDouble(5, 0.0).toFloat()
        )
    }
}
