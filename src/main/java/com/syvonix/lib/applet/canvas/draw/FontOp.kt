package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

/**
 * Style, weight, size in px and family are taken from the font text; words it does not know are read as the family.
 */
internal object FontOp : (Canvas, CanvasPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        // Settings not named keep their earlier values, and "normal" resets nothing. A family with
        // spaces is split into several words.
        for (token in t.trim().split(Regex("\\s+"))) {
            when {
                token == "italic" || token == "oblique" -> paint.setFontStyle("italic")
                token == "bold" || token == "bolder" -> paint.setFontWeight("bold")
                // "20px" sets size 20. Other units such as "1em" fall through and are taken as a
                // family.
                token.endsWith("px") -> token.removeSuffix("px").toFloatOrNull()?.let { paint.textSize = it }
                token == "normal" || token.isEmpty() -> Unit
                else -> paint.setFontFamily(token)
            }
        }
    }
}
