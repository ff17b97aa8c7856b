package com.syvonix.lib.applet.model

/**
 * Params of a text area's showKeyboard; a selection bound of -1 means none was given, and inputId
 * may be null.
 */
data class ShowTextAreaParams(
    val inputId: Long?,
    val maxLength: Int,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val defaultValue: String,
    val cursor: Int,
    val selectionStart: Int,
    val selectionEnd: Int,
    val adjustPosition: Boolean,
    val holdKeyboard: Boolean,
    val autoHeight: Boolean,
    val style: Style
)
