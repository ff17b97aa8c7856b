package com.syvonix.lib.applet.utils

import org.json.JSONArray

object JsonUtil {

    /** A JSON array of numbers such as "[1,2]" as ints; null, blank or invalid text gives none. */
    @JvmStatic
    fun parseToIntArray(json: String?): IntArray {
        if (json.isNullOrBlank()) {
            return IntArray(0)
        }
        return try {
            val array = JSONArray(json)
            // One non-numeric element throws, so the result is empty rather than partial.
            IntArray(array.length()) { array.getInt(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            IntArray(0)
        }
    }
}
