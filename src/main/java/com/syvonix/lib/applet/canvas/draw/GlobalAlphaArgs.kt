/*
 * Reads the alpha, defaulting to 255, and clamps it, so 300 gives 255.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

/**
 * The alpha comes as 0..255.
 */
internal class GlobalAlphaArgs(private val array: JSONArray) : () -> Int {

    override fun invoke(): Int {
        return array.optInt(0, 255).coerceIn(0, 255)
    }
}
