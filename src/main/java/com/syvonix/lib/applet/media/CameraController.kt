/*
 * Declares the camera operations that CameraManager's proxy forwards to the camera on top of its
 * stack, along with the config and callback types those operations use. Results come back through
 * callbacks: startCamera and resumeCamera report through Boolean lambdas, and photos report
 * through PhotoCallback's onSaved path or onError. Recordings report through RecordingCallback,
 * scan results through ScanListener, and prepare through PrepareCallback.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
import com.google.zxing.Result
import java.io.File

interface CameraController {
    companion object InstanceHolder

    class CameraConfig(
        val photoDir: File,
        val videoDir: File
    )

    interface PrepareCallback {
        fun onPrepared(camera: CameraController)
    }

    interface ScanListener {
        fun onScanResult(result: Result)
    }

    interface PhotoCallback {
        fun onError(throwable: Throwable)

        fun onSaved(path: String)
    }

    interface RecordingCallback {
        fun onRecordSaved(path: String)
    }

    fun isOpened(): Boolean

    val cameraId: Int

    fun isRecording(): Boolean

    fun isScanCodeMode(): Boolean

    fun resumeCamera(complete: ((Boolean) -> Unit)? = null)

    fun startRecord()

    fun stopRecord(callback: RecordingCallback? = null)

    fun startCamera(context: Context, params: CameraParams, completion: (Boolean) -> Unit)

    fun setScanCallback(listener: ScanListener)

    fun takePhoto(quality: String, callback: PhotoCallback)

    fun setFlashMode(flashMode: String)

    fun switchCamera()

    fun prepare(target: CameraDevice, config: CameraConfig, result: PrepareCallback)

    fun pauseCamera()

    fun close()

}
