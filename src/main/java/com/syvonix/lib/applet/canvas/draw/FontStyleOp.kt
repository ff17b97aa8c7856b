/*
 * Passes the style text unchanged to the paint's setFontStyle; nothing is drawn here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FontStyleOp : (Canvas, CanvasPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        paint.setFontStyle(t)
    }
}
