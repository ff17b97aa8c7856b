/*
 * Reads the stroke width from the first entry; absent or non-numeric gives 1.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class LineWidthArgs(private val array: JSONArray) : () -> Float {

    override fun invoke(): Float {
        return array.optDouble(0, 1.0).toFloat()
    }
}
