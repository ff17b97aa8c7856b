/*
 * A main-thread check that compares the main looper's thread with the current thread, plus a
 * null-aware membership test.
 */
package com.syvonix.lib.applet.extensions

import android.os.Looper

fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

/**
 * A null receiver gives false even when the array contains null; matches use ==.
 */
fun <T> T?.containsAny(ts: Array<out T>): Boolean {
    return this != null && ts.any { it == this }
}

object ThreadUtils {
    fun isMainThread(): Boolean = com.syvonix.lib.applet.extensions.isMainThread()
}
