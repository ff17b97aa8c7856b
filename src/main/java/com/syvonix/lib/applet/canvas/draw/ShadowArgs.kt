/*
 * Builds a ShadowLayer from a shadow step's JSON data on each invoke, with numbers as floats and 0
 * for absent entries.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import com.syvonix.lib.applet.extensions.getColorChannel
import org.json.JSONArray

/**
 * data is [offsetX, offsetY, blur, [r, g, b, a]].
 */
internal class ShadowArgs(private val array: JSONArray) : () -> CanvasContext.ShadowLayer {

    override fun invoke(): CanvasContext.ShadowLayer {
        // When the colour list is missing, the shadow is transparent.
        val color = array.optJSONArray(3)
        // Index 2 (blur) is passed first, then indexes 0 and 1 (offsets); Color.argb takes alpha,
        // index 3, before r, g, b.
        return CanvasContext.ShadowLayer(
            array.optDouble(2, 0.0).toFloat(),
            array.optDouble(0, 0.0).toFloat(),
            array.optDouble(1, 0.0).toFloat(),
            if (color == null) Color.TRANSPARENT else Color.argb(
                color.getColorChannel(3),
                color.getColorChannel(0),
                color.getColorChannel(1),
                color.getColorChannel(2)
            )
        )
    }
}
