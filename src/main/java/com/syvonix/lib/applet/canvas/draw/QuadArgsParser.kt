/*
 * Reads x, y, width and height from a JSON array into RectParams; absent entries become NaN
 * through optDouble.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class QuadArgsParser(private val array: JSONArray) : Function0<CanvasContext.RectParams> {

    override fun invoke(): CanvasContext.RectParams {
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        val w = array.optDouble(2).toFloat()
        val h = array.optDouble(3).toFloat()
        return CanvasContext.RectParams(x, y, w, h)
    }

}
