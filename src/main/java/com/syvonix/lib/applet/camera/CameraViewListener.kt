package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.media.CameraManager

/**
 * Reacts to camera lifecycle events for one CameraLayout. Only release has an effect.
 */
class CameraViewListener(
    private val layout: CameraLayout
) : CameraManager.CameraCallback {

    override fun onCameraOpened(cameraId: Int) {

    }

    override fun onCameraClosed(cameraId: Int) {

    }

    override fun onCameraReleased(cameraId: Int) {
        // Removes the most recently added child, which is the camera view insertCamera added last. An
        // empty layout is left alone.
        if (layout.childCount > 0) {
            layout.removeViewAt(layout.childCount - 1)
        }
    }
}
