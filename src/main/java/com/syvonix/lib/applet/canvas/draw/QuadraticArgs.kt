/*
 * Reads the four numbers of a quadratic curve step from the JSON data, in array order, into
 * QuadraticCurveTo; an absent or non-numeric entry becomes 0.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class QuadraticArgs(private val array: JSONArray) : () -> CanvasContext.QuadraticCurveTo {

    override fun invoke(): CanvasContext.QuadraticCurveTo {
        return CanvasContext.QuadraticCurveTo(
            array.optDouble(0, 0.0).toFloat(),
            array.optDouble(1, 0.0).toFloat(),
            array.optDouble(2, 0.0).toFloat(),
            array.optDouble(3, 0.0).toFloat()
        )
    }
}
