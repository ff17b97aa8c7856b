/*
 * Declares the lower-level camera that CameraController.prepare receives, covering id discovery,
 * preview sizing, focus, flash, preview-frame listeners and JPEG capture. Preview frames arrive as
 * raw bytes together with a PreviewSize. Captured JPEGs arrive with a rotation value, and the
 * JpegCallback answers with a Boolean.
 */
package com.syvonix.lib.applet.media

interface CameraDevice {
    companion object InstanceHolder

    class CameraIds(val frontId: Int, val backId: Int) {
        /**
         * A negative id marks a missing camera: CameraIds(-1, 0) has no front camera and has back
         * camera 0.
         */
        fun hasFrontCamera() = frontId >= 0

        fun hasBackCamera() = backId >= 0
    }

    open class PreviewSize(var width: Int, var height: Int) {
        /**
         * Changes this instance in place, so every holder of the same PreviewSize sees the new
         * width and height.
         */
        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }
    }

    interface CameraStateCallback {
        fun onResult(success: Boolean)
    }

    interface PreviewCallback {
        fun onPreviewFrame(data: ByteArray, size: PreviewSize)
    }

    interface JpegCallback {
        fun accept(jpeg: ByteArray, rotation: Int): Boolean
    }

    fun getSupportedCameraIds(): CameraIds

    fun getFixedSurfaceSize(): PreviewSize

    fun getOrientationDegrees(): Int

    fun getPreviewSize(): PreviewSize

    fun isOpened(): Boolean

    fun autoFocus(callback: CameraDevice.CameraStateCallback?)

    fun addPreviewCallback(callback: PreviewCallback)

    fun takePicture(callback: JpegCallback)

    fun setFlashMode(mode: String)

    fun openCamera(cameraId: Int, width: Int, flashMode: String, openCallback: (Boolean) -> Unit)

    fun removePreviewCallback(callback: PreviewCallback)

    fun setOneShotFrameCallback(callback: PreviewCallback)

    fun close()
}
