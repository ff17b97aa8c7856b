package com.syvonix.lib.applet.model

/**
 * Params of updateInput: only what is present changes on the input of inputId.
 */
data class UpdateInputParams(
    val inputId: Long,
    val value: String?,
    val cursor: Int?,
    val type: String?,
    val password: Boolean?,
    val confirmType: String?,
    val confirmHold: Boolean?,
    val adjustPosition: Boolean?,
    val holdKeyboard: Boolean?,
    val placeholderStyle: PlaceholderStyle?,
    val style: Style?
)
