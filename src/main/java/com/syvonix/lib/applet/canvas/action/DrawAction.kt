/*
 * Contract for one canvas drawing operation: prepare the paint, draw with it, finish, then release
 * any held resources.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasPaint

internal interface DrawAction {
    fun prepare(paint: CanvasPaint)

    fun draw(canvas: Canvas, paint: CanvasPaint)

    fun finish(paint: CanvasPaint)

    fun release()
}
