/*
 * Installs a new PorterDuffXfermode of the chosen mode on the paint, so later draws with this
 * paint blend that way.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

internal object GlobalCompositeOperationOp : (Canvas, CanvasPaint, PorterDuff.Mode) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: PorterDuff.Mode) {
        paint.xfermode = PorterDuffXfermode(t)
    }
}
