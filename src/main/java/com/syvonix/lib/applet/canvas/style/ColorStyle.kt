/*
 * A solid-colour canvas style: an RGBA JSON array is turned once into an ARGB int, which fill and
 * stroke set as the paint's fill or stroke colour.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.extensions.getColorChannel
import org.json.JSONArray

internal class ColorStyle(canvasContext: CanvasContext, type: String, colorJA: JSONArray) : StyleAction(canvasContext, type) {
    /**
     * The JSON order is r, g, b, a, so index 3 goes first to match the alpha-first order of
     * Color.argb.
     */
    private val color = Color.argb(
        colorJA.getColorChannel(3), // a
        colorJA.getColorChannel(0), // r
        colorJA.getColorChannel(1), // g
        colorJA.getColorChannel(2) // b
    )

    override fun fill(context: Context, paint: CanvasPaint) {
        paint.setFillColor(color)
    }

    override fun stroke(context: Context, paint: CanvasPaint) {
        paint.setStrokeColor(color)
    }

    override fun dispose() {
    }
}
