/*
 * Contract for creating, moving, updating, finding and removing keyboard accessory popups; insert,
 * update and remove take JSON params and a callback id that receives the result.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.widget.FrameLayout

interface KeyboardAccessoryApi {

    fun insertKeyboardAccessory(yOffset: Int, paramsJson: String?, callbackId: String?)

    fun repositionAll(inputId: Long, yOffset: Int)

    fun findViewByTag(tag: String): FrameLayout?

    fun dismissAll(inputId: Long)

    fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?)

    fun findByInputId(inputId: Long): KeyboardAccessoryWindow?

    fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?)

}
