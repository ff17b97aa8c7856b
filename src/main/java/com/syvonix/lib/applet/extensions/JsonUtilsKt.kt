/*
 * JSON helpers for clamping colour channels, converting arrays to lists and testing objects for
 * emptiness.
 */
@file:JvmName("JsonUtilsKt")

package com.syvonix.lib.applet.extensions

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Clamps to 0..255, so -5 becomes 0 and 300 becomes 255.
 */
fun JSONArray.getColorChannel(index: Int): Int {
    return min(max(0, getInt(index)), 255)
}

/**
 * A null array gives null, while an empty array gives an empty list.
 */
fun <T> JSONArray?.toList(): List<T>? {
    val array = this ?: return null
    val list = arrayListOf<T>()
    if (array.length() < 1) {
        return list
    }
    for (ix in 0 until (array.length())) {
        (array.get(ix) as? T)?.let { list.add(it) }
    }
    return list
}

fun JSONObject.isEmpty() = length() < 1
