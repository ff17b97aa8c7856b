package com.syvonix.lib.applet.model

/**
 * Params of insert/update/removeKeyboardAccessory: the accessory's id, the input it belongs to,
 * its size and its distance above the keyboard, in dp.
 */
data class KeyboardAccessoryParams(
    val id: String?,
    val inputId: Long,
    val style: Style?,
    val position: Float?
) {
    /**
     * Width or height may be null when the page leaves it out.
     */
    data class Style(val width: Float?, val height: Float?)
}
