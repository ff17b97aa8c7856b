/*
 * Closes the current contour of the path; the canvas and paint arguments are not used.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.canvas.path.Path2

internal object ClosePathOp : Function3<Canvas, CanvasPaint, Path2, Unit> {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2) {
        path.close()
    }
}
