/*
 * Maps the line join name to a Paint.Join: round and bevel match exactly, and anything else, or a
 * missing entry, gives MITER.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Paint
import org.json.JSONArray

internal class LineJoinArgs(private val array: JSONArray) : () -> Paint.Join {

    override fun invoke(): Paint.Join {
        return when (array.optString(0)) {
            "round" -> Paint.Join.ROUND
            "bevel" -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
        }
    }
}
