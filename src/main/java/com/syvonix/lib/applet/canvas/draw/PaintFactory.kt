/*
 * Supplies a new CanvasPaint on every call, so callers never share an instance.
 */
package com.syvonix.lib.applet.canvas.draw


internal object PaintFactory : Function0<CanvasPaint> {

    override fun invoke(): CanvasPaint {
        return CanvasPaint()
    }
}
