/*
 * Lets a four-argument draw function take its last two arguments packed as a Pair, which is
 * unpacked into first and second.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal class PairDrawAdapter<T, S>(private val function: (Canvas, CanvasPaint, T, S) -> Unit) :
    ((Canvas, CanvasPaint, Pair<T, S>) -> Unit) {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Pair<T, S>) {
        function(canvas, paint, t.first, t.second)
    }
}
