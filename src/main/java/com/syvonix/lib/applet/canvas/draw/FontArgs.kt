package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

/**
 * A CSS font shorthand, e.g. "italic bold 20px serif".
 */
internal class FontArgs(private val array: JSONArray) : () -> String {

    override fun invoke(): String {
        // A missing entry gives an empty string, which FontOp treats as no change.
        return array.optString(0)
    }
}
