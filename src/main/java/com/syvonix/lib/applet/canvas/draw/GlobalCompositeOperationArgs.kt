/*
 * Maps the canvas composite operation name in the first entry to the Android PorterDuff mode that
 * the paint's transfer mode is built from.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.PorterDuff
import org.json.JSONArray

internal class GlobalCompositeOperationArgs(private val array: JSONArray) : () -> PorterDuff.Mode {

    override fun invoke(): PorterDuff.Mode {
        // Only exact lower-case names match; source-over, any unknown name or a missing entry
        // gives SRC_OVER, while lighter becomes ADD and copy becomes SRC.
        return when (array.optString(0)) {
            "source-in" -> PorterDuff.Mode.SRC_IN
            "source-out" -> PorterDuff.Mode.SRC_OUT
            "source-atop" -> PorterDuff.Mode.SRC_ATOP
            "destination-over" -> PorterDuff.Mode.DST_OVER
            "destination-in" -> PorterDuff.Mode.DST_IN
            "destination-out" -> PorterDuff.Mode.DST_OUT
            "destination-atop" -> PorterDuff.Mode.DST_ATOP
            "lighter" -> PorterDuff.Mode.ADD
            "copy" -> PorterDuff.Mode.SRC
            "xor" -> PorterDuff.Mode.XOR
            "multiply" -> PorterDuff.Mode.MULTIPLY
            "screen" -> PorterDuff.Mode.SCREEN
            "overlay" -> PorterDuff.Mode.OVERLAY
            "darken" -> PorterDuff.Mode.DARKEN
            "lighten" -> PorterDuff.Mode.LIGHTEN
            else -> PorterDuff.Mode.SRC_OVER
        }
    }
}
