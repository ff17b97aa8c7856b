/*
 * Adds a quadratic curve to the path, from its current point through the control point (cpx, cpy)
 * to (x, y).
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.canvas.path.Path2

internal object QuadraticOp : (Canvas, CanvasPaint, Path2, CanvasContext.QuadraticCurveTo) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2, t: CanvasContext.QuadraticCurveTo) {
        path.quadTo(t.cpx, t.cpy, t.x, t.y)
    }
}
