/*
 * Wraps a plain (Canvas, CanvasPaint) function as a DrawAction whose draw calls that function;
 * prepare, finish and release do nothing.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.action.DrawAction

internal class DrawOperationAdapter internal constructor(private val function: (Canvas, CanvasPaint) -> Unit) :
    DrawAction {

    override fun draw(canvas: Canvas, paint: CanvasPaint) = function(canvas, paint)

    override fun prepare(paint: CanvasPaint) {}

    override fun finish(paint: CanvasPaint) {}

    override fun release() {}
}
