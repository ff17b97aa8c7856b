/*
 * Builds TransformParams from the first two JSON values as x and y, with the other four values
 * zero and a new identity Matrix.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix
import org.json.JSONArray

internal class MatrixFactory(private val array: JSONArray) : Function0<CanvasContext.TransformParams> {

    override fun invoke(): CanvasContext.TransformParams {
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        return CanvasContext.TransformParams(x, y, 0f, 0f, 0f, 0f, Matrix())
    }

}
