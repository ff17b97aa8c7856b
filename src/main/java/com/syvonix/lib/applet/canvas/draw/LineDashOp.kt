/*
 * Installs a dash effect built from the pattern and offset, or removes any dash effect when the
 * pattern is empty.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.DashPathEffect

internal object LineDashOp : (Canvas, CanvasPaint, Pair<FloatArray, Float>) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Pair<FloatArray, Float>) {
        paint.pathEffect = if (t.first.isEmpty()) null else DashPathEffect(t.first, t.second)
    }
}
