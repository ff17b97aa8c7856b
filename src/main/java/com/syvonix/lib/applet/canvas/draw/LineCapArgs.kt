/*
 * Maps the line cap name to a Paint.Cap: round and square match exactly, and anything else, or a
 * missing entry, gives BUTT.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Paint
import org.json.JSONArray

internal class LineCapArgs(private val array: JSONArray) : () -> Paint.Cap {

    override fun invoke(): Paint.Cap {
        return when (array.optString(0)) {
            "round" -> Paint.Cap.ROUND
            "square" -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
    }
}
