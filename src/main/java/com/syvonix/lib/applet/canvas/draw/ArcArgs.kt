/*
 * Builds ArcParams from an arc step's JSON data each time it is invoked, reading the five numbers
 * as floats; an absent or non-numeric entry becomes 0.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

/**
 * data is [x, y, radius, startAngle, endAngle], angles in radians.
 */
internal class ArcArgs(private val array: JSONArray) : () -> CanvasContext.ArcParams {

    override fun invoke(): CanvasContext.ArcParams {
        return CanvasContext.ArcParams(
            array.optDouble(0, 0.0).toFloat(),
            array.optDouble(1, 0.0).toFloat(),
            array.optDouble(2, 0.0).toFloat(),
            array.optDouble(3, 0.0).toFloat(),
            array.optDouble(4, 0.0).toFloat()
        )
    }
}
