package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

/**
 * data is [[dash, gap, ...], offset]; an empty list means solid lines.
 */
internal class LineDashArgs(private val array: JSONArray) : () -> Pair<FloatArray, Float> {

    override fun invoke(): Pair<FloatArray, Float> {
        val pattern = array.optJSONArray(0)
        val values = ArrayList<Float>()
        if (pattern != null) {
            for (i in 0 until pattern.length()) {
                // Non-numeric entries in the pattern read as 0.
                values.add(pattern.optDouble(i, 0.0).toFloat())
            }
        }
        // An odd list is repeated once, as the canvas does, so dashes and gaps alternate.
        if (values.size % 2 == 1) {
            values.addAll(values.toList())
        }
        // [5] becomes [5, 5] and [1, 2, 3] becomes [1, 2, 3, 1, 2, 3]. A missing offset is 0.
        return values.toFloatArray() to array.optDouble(1, 0.0).toFloat()
    }
}
