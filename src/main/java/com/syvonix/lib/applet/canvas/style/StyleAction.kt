package com.syvonix.lib.applet.canvas.style

import android.content.Context
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import org.json.JSONArray

/**
 * A fill or stroke style of setFillStyle/setStrokeStyle: a colour, a gradient or a pattern.
 */
internal abstract class StyleAction(val canvasContext: CanvasContext, val type: String) {

    abstract fun fill(context: Context, paint: CanvasPaint)

    abstract fun stroke(context: Context, paint: CanvasPaint)

    abstract fun dispose()

    companion object {
        /**
         * data is [type, ...]: ["normal", [r, g, b, a]], ["linear", [x0, y0, x1, y1], stops],
         * ["radial", [x, y, r], stops] (each stop [offset, [r, g, b, a]]) or
         * ["pattern", imagePath, repeatMode].
         */
        fun create(canvasContext: CanvasContext, data: JSONArray): StyleAction {
            // Any type other than linear, radial or pattern is read as a colour, not only
            // "normal". A missing or wrong-typed element throws JSONException.
            return when (val type = data.getString(0)) {
                "linear", "radial" -> GradientStyle(canvasContext, type, data.getJSONArray(1), data.getJSONArray(2))
                "pattern" -> PatternStyle(canvasContext, type, data.getString(1), data.getString(2))
                else -> ColorStyle(canvasContext, type, data.getJSONArray(1))
            }
        }
    }
}
