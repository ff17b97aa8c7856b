package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.canvas.path.Path2
import kotlin.math.abs

/**
 * Joins the current point to the arc's start with a line, as the canvas arc does.
 */
internal object ArcOp : (Canvas, CanvasPaint, Path2, CanvasContext.ArcParams) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2, t: CanvasContext.ArcParams) {
        val start = Math.toDegrees(t.startAngle.toDouble()).toFloat()
        // The sweep is endAngle minus startAngle, e.g. 0 to π/2 gives start 0 and sweep 90. No
        // anticlockwise flag is read, so the sign alone sets the direction.
        val sweep = Math.toDegrees((t.endAngle - t.startAngle).toDouble()).toFloat()
        // Any sweep of a full turn or more draws exactly one circle. Extra turns are dropped.
        if (abs(sweep) >= 360f) {
            // A sweep of a full turn would be taken mod 360, so the circle is drawn as two halves.
            val half = if (sweep > 0) 180f else -180f
            path.arcTo(t.rect, start, half, false)
            path.arcTo(t.rect, start + half, half, false)
        } else {
            path.arcTo(t.rect, start, sweep, false)
        }
    }
}
