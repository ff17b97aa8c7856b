package com.syvonix.lib.applet.model

/**
 * Only these two fields have defaults; a value of -1 means no selection range was given, and
 * inputId may be null.
 */
data class ShowKeyboardParams (
    val type: String, //Keyboard type
    val maxLength: Int, // Maximum length limit of the input box
    val password: Boolean, // Whether it is a password box
    val style: Style, // Specify input box style
    val data: String,
    val placeholder: String, // Input box placeholder
    val placeholderStyle: PlaceholderStyle, // Input box placeholder style
    val confirmHold: Boolean, // Whether to keep the input box display when clicking the completion button gives after the input is completed
    val confirmType: String, // Set the style of the keyboard 'Finish' button
    val adjustPosition: Boolean, // Sets whether the keyboard is pushed up as a whole when the keyboard pops up
    val holdKeyboard: Boolean, // If set to true, the keyboard will not be retracted when the component loses focus as long as the page is not switched.
    val defaultValue: String, // Initial content of input box
    val cursor: Int, // Initial cursor position
    val selectionStart: Int = -1,
    val selectionEnd: Int = -1,
    val inputId: Long?
)
