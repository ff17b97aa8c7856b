package com.syvonix.lib.applet.page

/**
 * Told by KeyboardHeightProvider when the soft keyboard's height changes (0 when it closes).
 */
interface KeyboardHeightListener {
    /**
     * orientation is the Configuration orientation when the change is seen.
     */
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
