/*
 * Reads the text size from the first entry; absent or non-numeric gives 10.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class FontSizeArgs(private val array: JSONArray) : () -> Float {

    override fun invoke(): Float {
        return array.optDouble(0, 10.0).toFloat()
    }
}
