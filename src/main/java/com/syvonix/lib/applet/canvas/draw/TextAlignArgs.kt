/*
 * Maps the text align name to Paint.Align: center gives CENTER, right or end gives RIGHT, and
 * anything else, including missing, gives LEFT.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Paint
import org.json.JSONArray

internal class TextAlignArgs(private val array: JSONArray) : () -> Paint.Align {

    override fun invoke(): Paint.Align {
        return when (array.optString(0)) {
            "center" -> Paint.Align.CENTER
            "right", "end" -> Paint.Align.RIGHT
            else -> Paint.Align.LEFT
        }
    }
}
