/*
 * Depth-first search that reports whether target is parent itself or any view nested under it. It
 * recurses only into ViewGroup children and stops at the first match.
 */
package com.syvonix.lib.applet.page.nativemap

import android.view.View
import android.view.ViewGroup

internal object ViewTreeChecker {

    fun containsView(parent: ViewGroup, target: View): Boolean {
        val found = parent == target
        if (found) {
            return true
        }
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is ViewGroup) {
                if (containsView(child, target)) {
                    return true
                }
            }
        }
        return false
    }

}
