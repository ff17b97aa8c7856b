package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /** Hides the soft keyboard of the activity (the one the context belongs to). */
    @JvmStatic
    fun hideKeyboard(context: Context?) {
        // Only an activity has a window to hide the keyboard from; any other context does nothing.
        val activity = context as? Activity ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // With no focused view, the decor view's token still names the same window.
        val token = (activity.currentFocus ?: activity.window?.decorView)?.windowToken ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }

    @JvmStatic
    fun hide(activity: Activity?) = hideKeyboard(activity)

    /** Focuses the view and shows the soft keyboard for it. */
    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // SHOW_IMPLICIT is a request, not an explicit user action.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
