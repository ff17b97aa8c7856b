/*
 * Iterates over a snapshot copy, so onEach may add to or remove from the original collection
 * during the loop without a ConcurrentModificationException.
 */
package com.syvonix.lib.applet.extensions

fun <T> Collection<T>.copyForEach(onEach: (T) -> Unit) {
    val copy = ArrayList(this)
    for (item in copy) {
        onEach(item)
    }
    copy.clear()
}

fun <T> Collection<T>.forEachSafe(onEach: (T) -> Unit) = copyForEach(onEach)
