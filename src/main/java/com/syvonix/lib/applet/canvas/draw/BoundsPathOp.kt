/*
 * Appends the rectangle from RectParams to the current path without drawing; the canvas and paint
 * arguments go unused.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.canvas.path.Path2

internal object BoundsPathOp : Function4<Canvas, CanvasPaint, Path2, CanvasContext.RectParams, Unit> {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2, params: CanvasContext.RectParams) {
        path.addRect(params.rect)
    }

}
