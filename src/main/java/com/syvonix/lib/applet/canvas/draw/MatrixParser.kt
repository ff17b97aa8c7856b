/*
 * Reads a transform object with keys a through f from the first element of the JSON array into
 * MatrixParams.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class MatrixParser(private val array: JSONArray) : Function0<CanvasContext.MatrixParams> {

    override fun invoke(): CanvasContext.MatrixParams {
        val arr = array.getJSONObject(0)
        // optDouble gives NaN for absent keys, and getJSONObject throws if index 0 is not an
        // object.
        val a = arr.optDouble("a").toFloat()
        val b = arr.optDouble("b").toFloat()
        val c = arr.optDouble("c").toFloat()
        val d = arr.optDouble("d").toFloat()
        val tx = arr.optDouble("e").toFloat()
        val ty = arr.optDouble("f").toFloat()
        // MatrixParams receives a, d, c, b, e, f in that order, not a, b, c, d.
        return CanvasContext.MatrixParams(a, d, c, b, tx, ty)
    }
}
