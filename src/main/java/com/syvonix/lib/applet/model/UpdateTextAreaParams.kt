package com.syvonix.lib.applet.model

/**
 * Params of a text area's updateInput: only what is present changes on the text area of inputId.
 */
data class UpdateTextAreaParams(
    val inputId: Long,
    val value: String?,
    val adjustPosition: Boolean?,
    val holdKeyboard: Boolean?,
    val autoHeight: Boolean?,
    val placeholderStyle: PlaceholderStyle?,
    val style: Style?
)
