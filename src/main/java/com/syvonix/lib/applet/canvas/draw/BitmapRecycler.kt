/*
 * Function object that recycles each bitmap passed to it.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap

internal object BitmapRecycler : ((Bitmap) -> Unit) {

    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
