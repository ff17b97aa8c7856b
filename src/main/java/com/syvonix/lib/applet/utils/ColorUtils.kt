package com.syvonix.lib.applet.utils

import android.graphics.Color

object ColorUtils {

    /**
     * Android colour text ("#RRGGBB", "#AARRGGBB", a colour name), also "#RGB"; anything else is
     * black.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        var text = color?.trim() ?: return Color.BLACK
        if (text.length == 4 && text.startsWith("#")) {
            // Doubles each digit: "#f0a" becomes "#ff00aa"; a five-character "#RGBA" is not
            // expanded and ends up black.
            text = "#" + text.substring(1).map { "$it$it" }.joinToString("")
        }
        return try {
            Color.parseColor(text)
        } catch (e: IllegalArgumentException) {
            // Color.parseColor throws IllegalArgumentException for unknown text; that becomes
            // black.
            Color.BLACK
        }
    }

    /** True when the colour's perceived brightness is at least half (white is light, black is not). */
    @JvmStatic
    fun isLightColor(color: Int): Boolean =
        0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) >= 127.5

    /**
     * True for a light colour: the status bar helpers pass the text colour (light text wants the
     * light icons of the "dark" bar style) or the background colour.
     */
    @JvmStatic
    fun isDarkStyle(style: Int): Boolean = isLightColor(style)

    /** The colour darkened by [alpha]: 0 keeps it as it is, else the result is opaque and 255 is black. */
    @JvmStatic
    fun statusBarColor(color: Int, alpha: Int): Int {
        if (alpha == 0) {
            return color
        }
        // E.g. alpha 51 keeps 0.8: a red of 200 becomes 160; the added 0.5 rounds to nearest.
        val keep = 1 - alpha / 255f
        return Color.rgb(
            (Color.red(color) * keep + 0.5).toInt(),
            (Color.green(color) * keep + 0.5).toInt(),
            (Color.blue(color) * keep + 0.5).toInt()
        )
    }
}
