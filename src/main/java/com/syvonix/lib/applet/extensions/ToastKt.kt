/*
 * Shows a short toast from a resource id or a text, and returns it so callers can keep or cancel
 * it.
 */
package com.syvonix.lib.applet.extensions

import android.content.Context
import android.widget.Toast

fun Context.toast(resId: Int): Toast {
    return Toast.makeText(this, resId, Toast.LENGTH_SHORT).apply {
        show()
    }
}

fun Context.toast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        show()
    }
}
