/*
 * Small camera and media helpers: one edits a camera's parameters in place and writes them back,
 * the other frees a metadata retriever with the call the SDK level offers.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.os.Build

inline fun Camera?.updateParameters(block: Camera.Parameters.() -> Unit) {
    if (this == null) return
    // A null camera does nothing; otherwise the block edits the fetched parameters before they are
    // assigned back.
    this.parameters = this.parameters?.apply(block)
}

fun MediaMetadataRetriever.closeCompat() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            close()
        } else {
            release()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }

}
