package com.syvonix.lib.applet.utils

/**
 * Decodes Base64 text (standard alphabet).
 */
object Base64 {

    /**
     * DEFAULT flags accept line breaks; malformed input throws IllegalArgumentException.
     */
    @JvmStatic
    fun decode(text: String): ByteArray = android.util.Base64.decode(text, android.util.Base64.DEFAULT)
}
