/*
 * Wraps a CameraDevice on its own handler thread and drives preview, photo capture, video
 * recording and QR scanning for a CameraController client. prepare() attaches the device and
 * starts the thread. Once the looper is up, onLooperPrepared() creates cameraHandler and reports
 * readiness, and most operations are then posted to that handler so device calls run one after
 * another on the camera thread. openCamera() records the position, resolution and flash on
 * success, and pausing, resuming and switching reuse those values. Recording sends preview frames
 * through one of two YUV pipelines into an AVEncoderManager, while photos are rotated, scaled and
 * centre-cropped to the device's fixed surface size before being saved as JPEG.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.encoder.AVEncoderManager
import com.syvonix.lib.applet.media.transform.FrameTransformer
import com.syvonix.lib.applet.media.transform.yuv.CropTransform
import com.syvonix.lib.applet.media.transform.yuv.I420ToNv21Transform
import com.syvonix.lib.applet.media.transform.yuv.MirrorTransform
import com.syvonix.lib.applet.media.transform.yuv.Nv12ToI420Transform
import com.syvonix.lib.applet.media.transform.yuv.RotateTransform
import com.syvonix.lib.applet.media.transform.yuv.ScaleTransform
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.camera.QrCodeScanner
import com.google.zxing.Result
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlin.math.max

class CameraWrapper(override val cameraId: Int, context: Context) : HandlerThread("camera"),
    CameraController {

    /**
     * Returning true consumes any plain Message sent to the handler; posted Runnables never reach
     * this callback because Handler runs a message's own callback first.
     */
    private val handlerCallback = Handler.Callback { true }
    /**
     * Held weakly and cleared in close(); the context getter below throws once the reference is
     * gone.
     */
    private val contextRef = WeakReference(context)

    /**
     * Created in onLooperPrepared(), so any method that posts before the onPrepared callback fires
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraHandler: Handler
    /**
     * Attached by prepare() and nulled by close() and when run() returns; closeCamera() closes the
     * device but leaves this reference in place for reopening.
     */
    private var camera: CameraDevice? = null
    /**
     * Non-null from the moment startRecord() builds an encoder until the encoder's stop callback
     * runs, which is exactly what isRecording() reports.
     */
    private var recorder: AVEncoderManager? = null
    private var scanner: QrCodeScanner? = null

    private lateinit var config: CameraController.CameraConfig

    private var params: CameraParams? = null
    private var scanMode = false
    /**
     * Set only inside a successful open, so it stays null until the first one succeeds.
     */
    private var cameraPosition: String? = null
    /**
     * Together with flashMode, holds the values of the last successful open, which resumeCamera()
     * reuses.
     */
    private var resolution = "medium"
    private var flashMode = "off"
    private var scanResultListener: CameraController.ScanListener? = null
    private var paused = false
    /**
     * Work to run once after the next successful open; switchCamera() uses it to reattach the
     * recorder's frame listener to the reopened device.
     */
    private var pendingRunnable: Runnable? = null

    private val focusListener = AutoFocusListener()
    private var refocusScheduled = false
    /**
     * Re-runs autofocus three seconds after a focus cycle reports success. It bails out if the
     * camera stopped being ready or cancelRefocus() ran in the meantime, and the flag catches a
     * task that was already dequeued when it was cancelled.
     */
    private val refocusTask = Runnable {
        if (!isCameraReady()) {
            return@Runnable
        }

        if (!refocusScheduled) {
            return@Runnable
        }

        camera?.autoFocus(focusListener)

        cancelRefocus()
    }

    private fun scheduleRefocus() {
        refocusScheduled = true
        cameraHandler.postDelayed(refocusTask, 3000)
    }

    private fun cancelRefocus() {
        refocusScheduled = false
        cameraHandler.removeCallbacks(refocusTask)
    }

    private var onPreparedListener: CameraController.PrepareCallback? = null

    val context: Context
        get() = contextRef.get()!!

    val isPaused: Boolean
        get() = paused

    /**
     * Read from the params given to startCamera(); false before that and after close() clears
     * them.
     */
    override fun isScanCodeMode(): Boolean = params?.isScanCodeMode ?: false

    override fun switchCamera() {
        // 扫码模式下，不支持前后摄像头
        if (isScanCodeMode()) {
            return
        }

        // closeCamera() runs inside this posted block, while openCamera() posts the actual reopen
        // behind it.
        cameraHandler.post {
            // 关闭摄像头
            closeCamera()
            if (isRecording()) {
                // 当前正在录制，相机重新打开后需要重新设置录制的帧监听
                pendingRunnable = Runnable {
                    recorder!!.frameListener.setFilter(selectedPipeline)
                    camera?.addPreviewCallback(recorder!!.frameListener)
                }
            }
            // back goes to front; front, or no recorded position, goes to back.
            val newPosition = if (cameraPosition == "back") "front" else "back"
            // Resolution comes from the start params rather than the last opened resolution, and
            // defaults to medium.
            openCamera(newPosition, params?.resolution ?: "medium", flashMode, null)
        }
    }

    override fun isRecording(): Boolean {
        return recorder != null
    }

    override fun close() {
        // Teardown queues behind earlier camera-thread work. Stopping a recording here passes no
        // callback, so the recorded file is deleted, and quitSafely() ends the looper after
        // messages already due have run.
        cameraHandler.post {
            if (scanner != null) {
                scanner?.release()
            }

            closeCamera()
            if (isRecording()) {
                stopRecord()
            }
            contextRef.clear()
            params = null
            scanner = null
            pendingRunnable = null
            camera = null

            this@CameraWrapper.quitSafely()
        }
    }

    /**
     * In scan-code mode the back lens is forced and flash on becomes torch; the scanner is created
     * only after a successful open because it is built on the opened device.
     */
    override fun startCamera(context: Context, params: CameraParams, openResult: (success: Boolean) -> Unit) {
        this.params = params
        val devicePosition: String
        val flash: String
        scanMode = params.isScanCodeMode
        if (scanMode) {
            devicePosition = "back"
            when (val mode = params.flash) {
                "on" -> flash = "torch"
                else -> flash = mode
            }
        } else {
            devicePosition = params.devicePosition
            flash = params.flash
        }
        openCamera(devicePosition, params.resolution, flash) { success ->
            if (success && params.isScanCodeMode) {
                createScanner(context)
            }
            openResult(success)
        }
    }

    override fun startRecord() {
        // Re-checks readiness and recording state when invoked, so the resume path below gets the
        // same guards even though it ignores the success flag.
        val startRecord: () -> Unit = record@{
            if (!isCameraReady()) {
                return@record
            }

            if (isRecording()) {
                return@record
            }

            cameraHandler.post {
                // The video goes to a timestamp-named mp4 in config.videoDir.
                val file = File(
                    config.videoDir,
                    "${System.currentTimeMillis()}.mp4"
                )
                // The raw preview size feeds predictSize, while reading selectedPipeline on the
                // next line configures its scale and crop filters from the even-height crop size
                // and scale.
                val (_, ps, _) = getVideoSizeWithCrop()
                val pipeline = selectedPipeline
                val scaledSize = pipeline.predictSize(ps.width, ps.height)
                recorder = AVEncoderManager(context)
                recorder?.start(file.absolutePath, scaledSize.width, scaledSize.height)
                recorder!!.frameListener.setFilter(pipeline)
                camera?.addPreviewCallback(recorder!!.frameListener)
            }
        }


        // When paused, the camera is reopened first and recording starts from the resume callback.
        if (isPaused) {
            resumeCamera {
                startRecord()
            }
        } else {
            startRecord()
        }
    }

    /**
     * Acts only when open and not already paused. Recording is stopped without a callback, so its
     * file is deleted; scanner release and camera close queue in that order, and paused becomes
     * true only once the close has run.
     */
    override fun pauseCamera() {
        if (isPaused) {
            return
        }

        if (!isCameraReady()) {
            return
        }

        if (isRecording()) {
            stopRecord()
        }

        if (scanMode) {
            cameraHandler.post {
                releaseScanner()
            }
        }

        cameraHandler.post {
            closeCamera()
            paused = true
        }
    }

    override fun setScanCallback(listener: CameraController.ScanListener) {
        this.scanResultListener = listener
    }

    override fun takePhoto(quality: String, onTaken: CameraController.PhotoCallback) {

        if (!isOpened()) {
            return
        }

        // Any quality string other than low, normal or high keeps the default of 75.
        var jpegQuality = 75
        when (quality) {
            "low" -> jpegQuality = 60
            "normal" -> jpegQuality = 75
            "high" -> jpegQuality = 90
        }

        cameraHandler.post {
            // Decodes the JPEG, rotates it about its centre (-90 degrees plus a horizontal flip
            // for the front lens, 90 for the back), scales it so both sides cover the fixed
            // surface size, then crops the centre.
            camera?.takePicture(object : CameraDevice.JpegCallback {

                override fun accept(jpeg: ByteArray, cameraOrientation: Int): Boolean {
                    try {
                        val size = camera!!.getFixedSurfaceSize()
                        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                        val matrix = Matrix()
                        if (cameraPosition == "front") {
                            // 如果是前置摄像头的话，需要将bitmap翻转一下
                            matrix.postRotate(
                                -90F,
                                bitmap.width / 2F,
                                bitmap.height / 2F
                            )
                            matrix.postScale(-1F, 1F)
                        } else {
                            matrix.postRotate(90F, bitmap.width / 2F, bitmap.height / 2F)
                        }

                        val rotatedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        )
                        bitmap.recycle()
                        // At 0 or 180 degrees the decoded width and height are used as is; at
                        // other orientations they are swapped to match the rotated image.
                        val (bitmapWidth, bitmapHeight) = if (cameraOrientation == 0 || cameraOrientation == 180) {
                            bitmap.width to bitmap.height
                        } else {
                            bitmap.height to bitmap.width
                        }

                        val widthRatio = size.width / bitmapWidth.toFloat()
                        val heightRatio = size.height / bitmapHeight.toFloat()
                        // Taking the larger ratio makes the scaled image cover the target on both
                        // axes. Example: surface 1080x1920, decoded 4000x3000 at orientation 90
                        // gives 3000x4000, ratios 0.36 and 0.48, scale 0.48, scaled 1440x1920.
                        val scaleRate = max(widthRatio, heightRatio)

                        val scaledBitmap = Bitmap.createScaledBitmap(
                            rotatedBitmap,
                            (bitmapWidth * scaleRate).toInt(),
                            (bitmapHeight * scaleRate).toInt(),
                            true
                        )
                        rotatedBitmap.recycle()
                        // Centres the crop: in the example above the x offset is (1440 - 1080) / 2
                        // = 180 and the y offset is 0.
                        val croppedBitmap = Bitmap.createBitmap(
                            scaledBitmap,
                            (scaledBitmap.width - size.width) / 2,
                            (scaledBitmap.height - size.height) / 2,
                            size.width,
                            size.height
                        )
                        scaledBitmap.recycle()
                        val photoFile = File(
                            config.photoDir,
                            "${System.currentTimeMillis()}.jpg"
                        )
                        val fos = FileOutputStream(photoFile)
                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos)
                        fos.flush()
                        fos.close()

                        // The path is reported only after the stream is closed; any failure
                        // earlier in the block goes to onError instead.
                        onTaken.onSaved(photoFile.absolutePath)
                        croppedBitmap.recycle()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        onTaken.onError(t)
                    }

                    return true
                }
            })
        }
    }

    /**
     * Reopens with the last successful position, resolution and flash. paused is cleared after the
     * callback whatever the outcome, and while no position was ever recorded nothing happens and
     * the callback is not invoked.
     */
    override fun resumeCamera(callback: ((success: Boolean) -> Unit)?) {
        if (!isPaused) {
            return
        }
        cameraPosition?.let { cp ->
            openCamera(cp, resolution, flashMode) { success ->
                if (success) {
                    if (scanMode) {
                        createScanner(context)
                    }
                }
                callback?.invoke(success)
                paused = false
            }
        }
    }

    /**
     * True while a CameraDevice object is attached, whether or not the hardware is open;
     * isCameraReady() checks the latter.
     */
    override fun isOpened(): Boolean {
        return camera != null
    }

    override fun onLooperPrepared() {
        // Runs on the new thread before its loop starts; the prepare listener fires once and is
        // then dropped.
        cameraHandler = Handler(looper, handlerCallback)
        onPreparedListener?.onPrepared(this)
        onPreparedListener = null
    }

    override fun run() {
        // super.run() returns only after the looper quits, so the camera reference is cleared
        // after the thread's last message.
        super.run()
        clearCamera()
    }

    override fun setFlashMode(mode: String) {
        cameraHandler.post {
            if (!isCameraReady()) {
                return@post
            }

            // The mapped value is what gets stored, so in scan mode a later resume reopens with
            // torch rather than on.
            val newMode = if (isScanCodeMode()) {
                when (mode) {
                    "on" -> "torch"
                    else -> mode
                }
            } else {
                mode
            }

            camera?.setFlashMode(newMode)
            flashMode = newMode
        }
    }

    override fun prepare(
        camera: CameraDevice,
        config: CameraController.CameraConfig,
        onPrepared: CameraController.PrepareCallback
    ) {
        // While a device is attached, further calls are ignored; start() launches the thread,
        // whose onLooperPrepared() passes this wrapper to onPrepared.
        if (isOpened()) {
            return
        }
        this.camera = camera
        this.config = config
        onPreparedListener = onPrepared
        start()
    }

    override fun stopRecord(callback: CameraController.RecordingCallback?) {
        if (!isRecording()) {
            return
        }
        // With no callback the recorded file is deleted once the encoder reports its path;
        // recorder is nulled only then, so isRecording() stays true while the encoder finishes.
        cameraHandler.post post@{
            if (recorder == null) {
                return@post
            }
            // Frames stop flowing into the encoder before it is told to stop.
            camera?.removePreviewCallback(recorder!!.frameListener)
            recorder?.stop {
                if (callback == null) {
                    File(it).delete()
                } else {
                    callback.onRecordSaved(it)
                }
                recorder = null
            }
            // Both pipelines are released regardless of which one fed this recording.
            backPipeline.release()
            frontPipeline.release()
        }
    }

    private fun closeCamera() {
        // Flash is set to off before the device is closed; the reference itself is kept so
        // openCamera() can reopen it.
        camera ?: return
        camera?.let {
            it.setFlashMode("off")
            it.close()
        }
    }

    /**
     * These filter instances are shared by both pipelines, so configuring scaleFilter or
     * ratioFilter affects whichever pipeline runs next.
     */
    private val baseFilter = Nv12ToI420Transform()
    private val rotate90Filter: RotateTransform =
        RotateTransform(90)
    private val rotate270Filter: RotateTransform =
        RotateTransform(270)
    private val scaleFilter: ScaleTransform = ScaleTransform()
    private val ratioFilter: CropTransform =
        CropTransform(1, 1)
    private val nv21Filter: I420ToNv21Transform =
        I420ToNv21Transform()
    private val mirrorFilter: MirrorTransform = MirrorTransform()
    /**
     * Back lens: NV12 to I420, rotate 90, scale, crop, then convert to NV21.
     */
    private val backPipeline: FrameTransformer = FrameTransformer(
        mutableListOf(
            baseFilter, rotate90Filter, scaleFilter, ratioFilter, nv21Filter
        ), FrameTransformer.Callback(context)
    )
    /**
     * Front lens: same chain but rotated 270 and mirrored before the NV21 conversion.
     */
    private val frontPipeline: FrameTransformer = FrameTransformer(
        mutableListOf(
            baseFilter,
            rotate270Filter,
            scaleFilter,
            ratioFilter,
            mirrorFilter,
            nv21Filter
        ), FrameTransformer.Callback(context)
    )

    /**
     * Each read reconfigures the shared scale and crop filters from the current preview and
     * surface sizes, which needs an attached camera. Any position other than back, including null,
     * selects the front pipeline.
     */
    private val selectedPipeline: FrameTransformer
        get() {
            val videoSizeWithCrop = getVideoSizeWithCrop()
            scaleFilter.setScale(videoSizeWithCrop.third)
            ratioFilter.setSize(videoSizeWithCrop.first.width, videoSizeWithCrop.first.height)
            return when (cameraPosition) {
                "back" -> {
                    backPipeline
                }
                else -> {
                    frontPipeline
                }
            }
        }

    /**
     * 获取录制视频的size
     */
    private fun getVideoSizeWithCrop(): Triple<CameraDevice.PreviewSize, CameraDevice.PreviewSize, Float> {
        val ps = camera!!.getPreviewSize()
        // 宽高对调
        val psAfterCorrection = CameraDevice.PreviewSize(ps.height, ps.width)
        FinAppTrace.d(TAG, "getVideoSizeWithCrop ps=$ps psAfterCorrection=$psAfterCorrection")
        val videoFixedSize = camera!!.getFixedSurfaceSize()
        FinAppTrace.d(TAG, "getVideoSizeWithCrop videoFixedSize=$videoFixedSize")
        val scale = videoFixedSize.width * 1.0f / psAfterCorrection.width
        val w = videoFixedSize.width
        // 如果在不是对齐的情况下，就需要对videoSizeWithCrop的size的高度做缩小
        var h = videoFixedSize.height
        // 4:2:0 YUV layouts keep one chroma row per pair of luma rows, so an odd height is rounded
        // down to even.
        if (h % 2 != 0) {
            h -= 1
        }
        return Triple(CameraDevice.PreviewSize(w, h), ps, scale)
    }

    /**
     * Ready means a device is attached and reports itself open; after closeCamera() this is false
     * while isOpened() stays true.
     */
    private fun isCameraReady(): Boolean {
        camera?.let {
            if (it.isOpened()) {
                return true
            }
        }
        return false
    }

    private fun clearCamera() {
        camera = null
    }

    private inner class AutoFocusListener : CameraDevice.CameraStateCallback {

        override fun onResult(success: Boolean) {
            // Results that arrive after the camera closed are dropped, which also ends the focus
            // loop.
            if (!isCameraReady()) {
                return
            }

            // A successful focus schedules a refocus. A failed one cancels it and starts focusing
            // again immediately.
            if (success) {
                scheduleRefocus()
            } else {
                cancelRefocus()
                cameraHandler.post {
                    camera?.autoFocus(this)
                }
            }
        }
    }

    /**
     * Forwards each decoded result to the listener set by setScanCallback(), if one is set.
     */
    private val scanDelegate = object : QrCodeScanner.ScanResultCallback {
        override fun onResult(result: Result): Boolean {
            scanResultListener?.onScanResult(result)
            return true
        }
    }

    private fun releaseScanner() {
        scanner?.release()
        scanner = null
    }

    private fun createScanner(context: Context) {
        // Built on the current device, so callers invoke it only after a successful open.
        scanner = QrCodeScanner(context, camera!!, true, false)
        scanner?.start(scanDelegate)
    }

    private fun openCamera(position: String, resolution: String, flash: String, callback: ((success: Boolean) -> Unit)?) {
        // With no device attached this fails at once on the caller's thread; otherwise the
        // resolution name maps to a maximum preview height, 720 for unknown names, and the open
        // runs on the camera thread.
        if (!isOpened()) {
            callback?.invoke(false)
            return
        }
        val maxHeight = RESOLUTION_HEIGHTS[resolution] ?: 720
        cameraHandler.post {
            camera?.let { camera ->
                val supportedIds = camera.getSupportedCameraIds()
                // On success the requested settings become current, autofocus starts and any
                // pending runnable runs once; on failure the stored settings and the pending
                // runnable stay as they were.
                val localCallback: (Boolean) -> Unit = {
                    if (it) {
                        this.cameraPosition = position
                        this.resolution = resolution
                        this.flashMode = flash
                        camera.autoFocus(focusListener)
                        pendingRunnable?.run()
                        pendingRunnable = null
                    }
                    callback?.invoke(it)
                }
                // An unknown position or a missing lens reports failure without opening the
                // device.
                when (position) {
                    "back" -> {
                        if (supportedIds.hasBackCamera()) {
                            camera.openCamera(supportedIds.backId, maxHeight, flash, localCallback)
                        } else {
                            localCallback.invoke(false)
                        }
                    }

                    "front" -> {
                        if (supportedIds.hasFrontCamera()) {
                            camera.openCamera(supportedIds.frontId, maxHeight, flash, localCallback)
                        } else {
                            localCallback.invoke(false)
                        }
                    }

                    else -> {
                        localCallback.invoke(false)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = CameraWrapper::class.java.simpleName
        private val RESOLUTION_HEIGHTS = mapOf("low" to 480, "medium" to 720, "high" to 1080)
    }
}
