/*
 * Builds the ArcTo step from its JSON data on each invoke, keeping array order; an absent or
 * non-numeric entry becomes 0, so a missing radius is 0.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

/**
 * data is [x1, y1, x2, y2, radius].
 */
internal class ArcToArgs(private val array: JSONArray) : () -> CanvasContext.ArcTo {

    override fun invoke(): CanvasContext.ArcTo {
        return CanvasContext.ArcTo(
            array.optDouble(0, 0.0).toFloat(),
            array.optDouble(1, 0.0).toFloat(),
            array.optDouble(2, 0.0).toFloat(),
            array.optDouble(3, 0.0).toFloat(),
            array.optDouble(4, 0.0).toFloat()
        )
    }
}
