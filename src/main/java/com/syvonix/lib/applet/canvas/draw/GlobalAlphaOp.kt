/*
 * Passes the already clamped alpha to the paint's setGlobalAlpha; nothing is drawn here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object GlobalAlphaOp : (Canvas, CanvasPaint, Int) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Int) {
        paint.setGlobalAlpha(t)
    }
}
