/*
 * Reads a point from a JSON array for lineTo; a missing or non-numeric coordinate defaults to 0.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class LineToArgs(private val array: JSONArray) : Function0<CanvasContext.PointParams> {

    override fun invoke(): CanvasContext.PointParams {
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        return CanvasContext.PointParams(x, y)
    }

}
