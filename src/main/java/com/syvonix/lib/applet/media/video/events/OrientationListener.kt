package com.syvonix.lib.applet.media.video.events

import android.content.Context
import android.view.OrientationEventListener

abstract class OrientationListener(context: Context?) : OrientationEventListener(context) {

    /**
     * Starts at -1, which no mapping yields, so the first reading always reaches
     * onRotationChanged.
     */
    private var lastOrientation = -1

    final override fun onOrientationChanged(orientation: Int) {
        // Buckets: 0..45 and 315..360 give 0, 180..314 give 90, and every other value, 46..179
        // included, gives -90. The unknown orientation of a device lying flat reports nothing.
        val rotation = when (orientation) {
            ORIENTATION_UNKNOWN -> {
                return
            }
            in 0..45 -> {
                0
            }
            in 180 until 315 -> {
                90
            }
            in 315..360 -> {
                0
            }
            else -> {
                -90
            }
        }
        // Only bucket changes are reported, not each sensor tick.
        if (lastOrientation != rotation) {
            onRotationChanged(rotation)
            lastOrientation = rotation
        }
    }

    abstract fun onRotationChanged(rotation: Int)
}
