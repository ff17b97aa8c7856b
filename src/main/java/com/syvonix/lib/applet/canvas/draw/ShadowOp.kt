/*
 * Passes the blur radius, x and y offsets and colour to the paint's setShadowLayer, for later
 * draws with it.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object ShadowOp : (Canvas, CanvasPaint, CanvasContext.ShadowLayer) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: CanvasContext.ShadowLayer) {
        paint.setShadowLayer(t.radius, t.dx, t.dy, t.shadowColor)
    }
}
