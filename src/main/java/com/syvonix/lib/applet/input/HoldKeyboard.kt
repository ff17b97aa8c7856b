/*
 * Stores and reads a per-EditText hold-keyboard flag in a view tag.
 */
package com.syvonix.lib.applet.input

import android.widget.EditText

import com.syvonix.lib.applet.AppletIds

fun EditText.setHoldKeyboard(holdKeyboard: Boolean) {
    setTag(AppletIds.HOLD_KEYBOARD_TAG, holdKeyboard)
}

/**
 * A missing or non-Boolean tag reads as false.
 */
fun EditText.isHoldKeyboard() = getTag(AppletIds.HOLD_KEYBOARD_TAG) as? Boolean == true
