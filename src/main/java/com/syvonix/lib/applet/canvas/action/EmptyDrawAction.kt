/*
 * A DrawAction whose four methods do nothing; it is open, so subclasses override only the hooks
 * they need.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasPaint

internal open class EmptyDrawAction: DrawAction {
    override fun release() {
    }

    override fun draw(canvas: Canvas, paint: CanvasPaint) {
    }

    override fun prepare(paint: CanvasPaint) {
    }

    override fun finish(paint: CanvasPaint) {
    }
}
