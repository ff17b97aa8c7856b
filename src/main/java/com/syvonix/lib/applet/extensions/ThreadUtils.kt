package com.syvonix.lib.applet.extensions

import android.os.Looper

fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

fun <T> containsAny(
    target: T?,
    vararg ts: T
): Boolean {
    // A null target is never matched, even if null is among the candidates.
    return target != null && ts.any { it == target }
}
