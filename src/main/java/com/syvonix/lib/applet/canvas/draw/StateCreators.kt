package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix

/**
 * The matrices that strokePath, fillPath and clip use to put the canvas back to its base scale
 * before a state transform.
 */
internal object StrokeStateCreator : () -> Matrix {
    /**
     * Each call returns a new identity matrix, so no two callers share one instance.
     */
    override fun invoke(): Matrix = Matrix()
}

internal object FillStateCreator : () -> Matrix {
    override fun invoke(): Matrix = Matrix()
}

internal object ClipStateCreator : () -> Matrix {
    override fun invoke(): Matrix = Matrix()
}
