/*
 * Adds a cubic curve to the path, from its current point through the two control points to (x, y),
 * drawing nothing itself.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.canvas.path.Path2

internal object BezierOp : (Canvas, CanvasPaint, Path2, CanvasContext.BezierCurveTo) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2, t: CanvasContext.BezierCurveTo) {
        path.cubicTo(t.cp1x, t.cp1y, t.cp2x, t.cp2y, t.x, t.y)
    }
}
