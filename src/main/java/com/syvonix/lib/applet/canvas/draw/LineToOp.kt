/*
 * Forwards the parsed point to the path's lineTo; the canvas and paint arguments are unused here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.canvas.path.Path2

internal object LineToOp : Function4<Canvas, CanvasPaint, Path2, CanvasContext.PointParams, Unit> {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2, params: CanvasContext.PointParams) {
        path.lineTo(params.x, params.y)
    }
}
