/*
 * Receives preview frames from the old Camera API and forwards each non-null frame, together with
 * the wrapping Camera1's preview size, to every callback listed in that Camera1's
 * previewCallbacks.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.media.CameraDevice
import java.util.LinkedList

class PreviewFrameDispatcher internal constructor(private val camera: Camera1) : Camera.PreviewCallback {

    private val callbacks = LinkedList<CameraDevice.PreviewCallback>()

    override fun onPreviewFrame(bs: ByteArray?, camera: Camera?) {
        if (bs != null) {
            // The callbacks are copied into a reused list and cleared after dispatch, so each
            // frame goes to a snapshot of the list taken when the frame arrives.
            callbacks.addAll(this.camera.previewCallbacks)
            callbacks.forEach { callback ->
                callback.onPreviewFrame(bs, this.camera.getPreviewSize())
            }
            callbacks.clear()
        }
    }
}
