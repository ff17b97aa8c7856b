/*
 * Reads the font family from the first entry, giving sans-serif when it is absent.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class FontFamilyArgs(private val array: JSONArray) : () -> String {

    override fun invoke(): String {
        return array.optString(0, "sans-serif")
    }
}
