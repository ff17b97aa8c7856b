/*
 * Turns a MotionEvent's action into a readable name for logging.
 */
package com.syvonix.lib.applet.extensions

import android.view.MotionEvent

/**
 * Codes not listed here, such as pointer down, print as their number. A null event gives
 * "ACTION(NULL)".
 */
fun MotionEvent?.actionToString() = this?.let {
    when (action) {
        MotionEvent.ACTION_DOWN -> "ACTION_DOWN"
        MotionEvent.ACTION_MOVE -> "ACTION_MOVE"
        MotionEvent.ACTION_UP -> "ACTION_UP"
        MotionEvent.ACTION_CANCEL -> "ACTION_CANCEL"
        else -> "ACTION(action=$action)"
    }
} ?: "ACTION(NULL)"
