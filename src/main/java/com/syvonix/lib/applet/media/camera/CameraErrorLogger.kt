/*
 * Logs each error code that the old Camera API reports through the library's debug trace, tagged
 * with Camera1.simpleName.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.client.FinAppTrace

internal object CameraErrorLogger : Camera.ErrorCallback {
    override fun onError(error: Int, camera: Camera?) {
        FinAppTrace.d(Camera1.simpleName, "camera onError: $error")
    }
}
