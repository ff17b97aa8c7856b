/*
 * Shows a legacy android.hardware.Camera preview in a TextureView and implements CameraDevice on
 * top of it. openCamera waits until the surface texture exists, then computes the display rotation
 * and opens the camera. It picks preview, thumbnail and picture sizes from the surface size and
 * the requested width, sets focus and flash, and posts a center-crop transform before starting
 * preview on the texture. Preview frames go through one shared dispatcher that is attached only
 * while callbacks are registered. The previewing and capturing flags keep preview start/stop and
 * captures from repeating, and close releases the camera and drops all callbacks.
 */
package com.syvonix.lib.applet.media.camera

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.CameraDevice.CameraIds
import com.syvonix.lib.applet.media.CameraDevice.PreviewSize
import java.util.LinkedList
import kotlin.math.max
import kotlin.math.min

@Suppress("DEPRECATION")
internal class Camera1(context: Context) : TextureView(context), CameraDevice {
    companion object {
        internal val simpleName = Camera1::class.java.simpleName
    }

    /**
     * Null whenever the camera is closed; isOpened and most public methods test this field first.
     */
    private var camera: Camera? = null
    /**
     * Holds the most recent openCamera request made before the surface texture existed; each new
     * early request overwrites it.
     */
    internal var pendingAction: Runnable? = null

    /**
     * Set in openCamera before the camera opens; it is also passed with each captured JPEG and
     * returned by getOrientationDegrees.
     */
    private var orientationDegrees = 0
    /**
     * True from the start of takePicture until the capture callback accepts its data, so a second
     * capture cannot overlap the first.
     */
    private var capturing = false
    /**
     * Mirrors whether startPreview has succeeded, so the start/stop helpers never call the camera
     * twice in a row.
     */
    private var previewing = false
    /**
     * Stays -1 until the first successful open; openCamera compares it to tell a reopen of the
     * same camera from a switch.
     */
    private var openedCameraId = -1

    /**
     * Read by openCamera for size selection and returned live by getSurfaceSize; nothing in this
     * class writes it.
     */
    private val surfaceSize = PreviewSize(0, 0)
    /**
     * Holds the surface aspect ratio applied to the width requested in openCamera.
     */
    private val fixedSurfaceSize = PreviewSize(0, 0)
    /**
     * One reused instance that getPreviewSize overwrites on every call.
     */
    private val previewSize = PreviewSize(0, 0)
    internal val previewCallbacks = LinkedList<CameraDevice.PreviewCallback>()
    /**
     * A single dispatcher instance, so registering and clearing it on the camera always refers to
     * the same object.
     */
    private val previewFrameHandler = PreviewFrameDispatcher(this)
    /**
     * Filled on the first getSupportedCameraIds call and reused afterwards.
     */
    private lateinit var cameraIds: CameraIds

    private val errorCallback = CameraErrorLogger

    init {
        // Uses super because this class's own setSurfaceTextureListener override throws.
        super.setSurfaceTextureListener(SurfaceListener(this))
    }

    /**
     * Combines the sensor mounting angle with the screen rotation. Back camera mounted at 90 with
     * the screen at 90 gives (90-90+360)%360 = 0. Front camera at 270 with the screen at 0 gives
     * 270, mirrored to (360-270)%360 = 90.
     */
    private fun computeDisplayOrientation(cameraId: Int): Int {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        var degrees = 0

        when (activityOrientation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            result = (cameraInfo.orientation + degrees) % 360
            result = (360 - result) % 360
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360
        }
        return result
    }

    @Suppress("DEPRECATION")
    private val activityOrientation: Int
        get() {
            // Requires the view's context to be an Activity; the cast throws otherwise.
            val activity = context as Activity
            val rotation = activity.windowManager.defaultDisplay.rotation
            return rotation
        }

    // Focus modes in order of preference; the flag marks modes that need an explicit autoFocus call
    private val autoFocusModes: List<Pair<String, Boolean>> = listOf(
        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO to false,
        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE to false,
        Camera.Parameters.FOCUS_MODE_AUTO to true,
        Camera.Parameters.FOCUS_MODE_INFINITY to false,
        Camera.Parameters.FOCUS_MODE_FIXED to false
    )

    /**
     * Returns the first entry of autoFocusModes that the camera supports. If none match, it falls
     * back to the first mode the camera reports. The camera must already be open.
     */
    private fun getBestFocusMode(): String {
        val parameters = camera!!.parameters
        val supportedFocusModes = parameters.supportedFocusModes

        var bestFocusMode = supportedFocusModes[0]
        for ((focusMode, _) in autoFocusModes) {
            if (supportedFocusModes.contains(focusMode)) {
                bestFocusMode = focusMode
                break
            }
        }

        return bestFocusMode
    }

    /**
     * Builds a center-crop transform. Preview 1920x1080 at orientation 90 becomes 1080x1920. On a
     * 1080x2160 surface the scale is max(1.0, 1.125) = 1.125, giving 1215x2160 with dx = -67.5 and
     * dy = 0. The image then fills the view, and the overflow is trimmed evenly on both sides.
     */
    private fun computeTransform(
        previewSize: Camera.Size,
        orientation: Int,
        surfaceWidth: Int,
        surfaceHeight: Int
    ): Matrix {
        val realSize: PreviewSize = if (orientation == 0 || orientation == 180) {
            PreviewSize(previewSize.width, previewSize.height)
        } else {
            PreviewSize(previewSize.height, previewSize.width)
        }
        val matrix = Matrix()
        val scale = max(
            surfaceWidth / realSize.width.toFloat(),
            surfaceHeight / realSize.height.toFloat()
        )
        val previewWidth = realSize.width * scale
        val previewHeight = realSize.height * scale
        val dx = -(previewWidth - surfaceWidth) / 2
        val dy = -(previewHeight - surfaceHeight) / 2
        matrix.setRectToRect(
            RectF(0f, 0f, surfaceWidth.toFloat(), surfaceHeight.toFloat()),
            RectF(dx, dy, previewWidth + dx, previewHeight + dy),
            Matrix.ScaleToFit.FILL
        )
        return matrix
    }

    /**
     * Maps the requested width onto the surface aspect ratio. For 720 on a 1080x1920 surface,
     * expectedHeight = 720/1080*1920 = 1280. When aspectRatio is given and is itself a choice, it
     * is returned unchanged. Otherwise the last choice with exactly the same width and height
     * ratios and a short side of at least max(expectedWidth, expectedHeight) wins. If no choice
     * matches, the general search below runs.
     */
    private fun chooseOptimalSize(
        surfaceWidth: Int,
        surfaceHeight: Int,
        orientation: Int,
        expectedWidth: Int,
        choices: List<Camera.Size>,
        aspectRatio: Camera.Size?
    ): Camera.Size {
        val expectedHeight = (expectedWidth * 1.0f / surfaceWidth * surfaceHeight).toInt()
        if (aspectRatio != null) {
            var bestAspect: Camera.Size? = aspectRatio
            if (!choices.contains(aspectRatio)) {
                val filteredChoices = mutableListOf<Camera.Size>()
                for (option in choices) {
                    val ratioOfWidth = option.width.toFloat() / aspectRatio.width
                    val ratioOfHeight = option.height.toFloat() / aspectRatio.height
                    if (ratioOfWidth == ratioOfHeight
                        && min(
                            option.width,
                            option.height
                        ) >= max(expectedWidth, expectedHeight)
                    ) {
                        filteredChoices.add(option)
                    }
                }
                bestAspect =
                    if (filteredChoices.isEmpty()) null else filteredChoices.last()
            }
            if (bestAspect != null) {
                return bestAspect
            }
        }

        // Sizes are swapped for 90/270 so they compare in screen orientation; the kept index maps
        // the winner back to the unswapped Camera.Size.
        val indexedOptions = mutableListOf<IndexedSize>()
        for (index in choices.indices) {
            val option = choices[index]
            if (orientation == 0 || orientation == 180) {
                indexedOptions.add(
                    IndexedSize(
                        index = index,
                        width = option.width,
                        height = option.height
                    )
                )
            } else {
                indexedOptions.add(
                    IndexedSize(
                        index = index,
                        width = option.height,
                        height = option.width
                    )
                )
            }
        }

        // Only sizes whose short side reaches the requested width are ranked.
        val bigEnough = mutableListOf<IndexedSize>()
        for (option in indexedOptions) {
            if (min(option.width, option.height) >= expectedWidth) {
                bigEnough.add(option)
            }
        }

        // Ranks by the comparator's score, smallest first. It takes the first size covering both
        // expected dimensions, then the smallest-scored big-enough size, then the first supported
        // size. With 720x1280 requested, 1280x720 scores 1280 and beats 1920x1080 at 361*1920.
        return choices[bigEnough.sortedWith(PreviewAreaComparator(expectedWidth))
            .toMutableList()
            .run {
                val x = filter { it.width >= expectedWidth && it.height >= expectedHeight }
                if (x.isNotEmpty()) {
                    x.first()
                } else {
                    if (this.isNotEmpty()) {
                        first()
                    } else {
                        // Fall back to the first supported size
                        indexedOptions.first()
                    }
                }
            }.index]
    }

    /**
     * A size paired with its position in the original choices list.
     */
    class IndexedSize(
        val index: Int,
        width: Int,
        height: Int
    ) : PreviewSize(width, height)

    /**
     * Scores a size as (short side - expectedWidth + 1) * long side, so sizes just above the
     * requested width rank first. It is applied only to big-enough sizes, so the first factor is
     * at least 1.
     */
    class PreviewAreaComparator<T>(
        private val expectedWidth: Int
    ) : Comparator<T> {
        override fun compare(first: T, second: T): Int {
            first as IndexedSize
            second as IndexedSize

            val fArea =
                (min(
                    first.width,
                    first.height
                ) - expectedWidth + 1) * max(first.width, first.height)
            val sArea =
                (min(
                    second.width,
                    second.height
                ) - expectedWidth + 1) * max(second.width, second.height)

            return compareValues(fArea, sArea)
        }
    }

    @Suppress("DEPRECATION")
    override fun isOpened(): Boolean = camera != null

    /**
     * Calls autoFocus only when the current focus mode is flagged as needing it. In continuous,
     * infinity or fixed modes the callback is never invoked.
     */
    override fun autoFocus(callback: CameraDevice.CameraStateCallback?) {
        if (!isOpened()) {
            return
        }
        if (autoFocusModes.firstOrNull { it.first == camera!!.parameters.focusMode }?.second == true) {
            camera?.autoFocus(AutoFocusForwarder(callback))
        }
    }

    @Suppress("DEPRECATION")
    override fun addPreviewCallback(callback: CameraDevice.PreviewCallback) {
        if (previewCallbacks.contains(callback)) {
            return
        }
        // The frame dispatcher is registered only when the first callback is added, and again
        // when a camera opens with callbacks already added. Duplicate callbacks are ignored.
        if (previewCallbacks.isEmpty()) {
            // If the camera is not open yet, openCamera attaches the dispatcher later because the
            // list is then non-empty.
            camera?.setPreviewCallback(previewFrameHandler)
        }
        previewCallbacks.add(callback)
    }

    // 释放资源
    override fun close() {
        if (!isOpened()) {
            return
        }
        // The error and preview callbacks are cleared before stopping and releasing, so no
        // callback reaches a released camera.
        camera?.apply {
            setErrorCallback(null)
            setPreviewCallback(null)
            stopPreviewSafely()
            release()
        }
        // Callbacks do not survive close; callers must add them again after reopening.
        previewCallbacks.clear()
        camera = null
        // A capture still pending on the released camera never completes.
        capturing = false
    }

    /**
     * Does nothing while closed or while a capture is pending. The JPEG is passed on with the
     * current orientationDegrees.
     */
    override fun takePicture(callback: CameraDevice.JpegCallback) {
        if (!isOpened()) {
            return
        }

        if (capturing) {
            return
        }

        capturing = true
        try {
            camera?.takePicture(null, null, object : Camera.PictureCallback {
                override fun onPictureTaken(data: ByteArray, camera: Camera) {
                    // takePicture stops the preview. It restarts, and capturing clears, only when
                    // the callback accepts the data. Otherwise later captures return early until
                    // the camera is closed.
                    if (callback.accept(data, orientationDegrees)) {
                        this@Camera1.camera?.startPreview()
                        previewing = true
                        capturing = false
                    }
                }
            })
        } catch (t: Throwable) {
            // A capture that failed to start leaves none pending.
            capturing = false
            throw t
        }
    }

    /**
     * When the requested camera is already open, this returns without calling openCallback. A
     * different id closes the current camera and reopens with the new one.
     */
    override fun openCamera(
        cameraId: Int,
        width: Int,
        flashMode: String,
        openCallback: (Boolean) -> Unit
    ) {
        if (surfaceTexture == null) {
            pendingAction = Runnable { openCamera(cameraId, width, flashMode, openCallback) }
            return
        }
        if (isOpened()) {
            if (openedCameraId != cameraId) {
                close()
                // retry
                openCamera(cameraId, width, flashMode, openCallback)
            }
            return
        }
        // Computed before opening because setDisplayOrientation and every size choice below depend
        // on it.
        orientationDegrees = computeDisplayOrientation(cameraId)
        try {
            camera = Camera.open(cameraId)
        } catch (t: Throwable) {
            t.printStackTrace()
            // The failure is reported before the field is reset; the exception is only printed.
            openCallback(false)
            camera?.release()
            camera = null
            return
        }
        camera?.setDisplayOrientation(orientationDegrees)
        // keep the surface aspect ratio at the requested width
        fixedSurfaceSize.setSize(
            width,
            (width.toFloat() / surfaceSize.width * surfaceSize.height).toInt()
        )
        camera?.let { camera ->
            camera.updateParameters {
                // The preview size is chosen first because the picture size below reuses it as the
                // aspect ratio to match.
                val previewSize: Camera.Size = chooseOptimalSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    orientationDegrees,
                    width,
                    supportedPreviewSizes,
                    null
                )
                setPreviewSize(previewSize.width, previewSize.height)
                val jpegThumbnailSize = chooseOptimalSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    orientationDegrees,
                    width,
                    supportedJpegThumbnailSizes,
                    null
                )
                setJpegThumbnailSize(jpegThumbnailSize.width, jpegThumbnailSize.height)
                val pictureSize = chooseOptimalSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    orientationDegrees,
                    width,
                    supportedPictureSizes,
                    previewSize
                )
                setPictureSize(pictureSize.width, pictureSize.height)
                if (supportedPreviewFormats.contains(ImageFormat.NV21)) {
                    previewFormat = ImageFormat.NV21
                }
                focusMode = getBestFocusMode()
                if (supportedFlashModes != null) {
                    if (supportedFlashModes.contains(flashMode)) {
                        setFlashMode(flashMode)
                    }
                }
                // The transform is posted to the view's message queue rather than applied inside
                // the parameter block.
                post {
                    setTransform(
                        computeTransform(
                            previewSize,
                            orientationDegrees,
                            surfaceSize.width,
                            surfaceSize.height
                        )
                    )
                }
            }
        }
        // The texture and callbacks must be attached before startPreviewSafely; openedCameraId is
        // recorded only after preview start has been attempted.
        camera?.setPreviewTexture(surfaceTexture)
        camera?.setErrorCallback(errorCallback)
        if (previewCallbacks.isNotEmpty()) {
            camera?.setPreviewCallback(previewFrameHandler)
        }
        startPreviewSafely()
        openedCameraId = cameraId
        openCallback(true)
    }

    /**
     * The camera's preview callback is cleared only when the last registered callback is removed.
     */
    override fun removePreviewCallback(callback: CameraDevice.PreviewCallback) {
        if (!previewCallbacks.contains(callback)) {
            return
        }
        previewCallbacks.remove(callback)
        if (previewCallbacks.isEmpty()) {
            camera?.setPreviewCallback(null)
        }
    }

    /**
     * This is the surface aspect scaled to the width passed to openCamera. For example, 720 on
     * 1080x1920 gives 720x1280.
     */
    override fun getFixedSurfaceSize(): PreviewSize = fixedSurfaceSize

    fun getFlashMode(): String {
        return camera?.parameters?.flashMode ?: ""
    }

    fun getMaxZoom(): Int {
        // Returns 0 while no camera is open.
        return if (!isOpened()) {
            0
        } else {
            camera?.parameters?.maxZoom ?: 0
        }
    }

    override fun getOrientationDegrees(): Int = orientationDegrees

    /**
     * Returns the shared previewSize instance, 0x0 while closed, so a caller holding it sees it
     * change on the next call.
     */
    override fun getPreviewSize(): PreviewSize {
        if (!isOpened()) {
            previewSize.setSize(0, 0)
        } else {
            camera!!.parameters.previewSize.let {
                previewSize.setSize(it.width, it.height)
            }
        }

        return previewSize
    }

    /**
     * Scans every camera each call, and the last id found for each facing wins, with -1 when none
     * exists. Only the first result is cached and returned.
     */
    override fun getSupportedCameraIds(): CameraIds {
        val cameraInfo = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        var backCameraId = -1
        var frontCameraId = -1
        for (i in 0 until count) {
            Camera.getCameraInfo(i, cameraInfo)
            when (cameraInfo.facing) {
                Camera.CameraInfo.CAMERA_FACING_BACK -> backCameraId = i
                Camera.CameraInfo.CAMERA_FACING_FRONT -> frontCameraId = i
            }
        }
        if (!::cameraIds.isInitialized) {
            cameraIds = CameraIds(frontCameraId, backCameraId)
        }
        return cameraIds
    }

    fun getSurfaceSize(): PreviewSize = surfaceSize

    /**
     * No-op when closed or when the mode is unchanged. Otherwise preview is stopped around the
     * change and restarted, and unsupported modes leave the flash as it was.
     */
    override fun setFlashMode(flashMode: String) {
        if (!isOpened()) {
            return
        }

        camera?.let { camera ->
            camera.updateParameters {
                if (this.flashMode == flashMode) {
                    return@updateParameters
                }
                stopPreviewSafely()
                if (supportedFlashModes != null) {
                    if (supportedFlashModes.contains(flashMode)) {
                        setFlashMode(flashMode)
                    }
                }
                startPreviewSafely()
            }
        }
    }

    /**
     * Starts an autofocus with a no-op callback, then asks for a single frame. Null frames are
     * dropped, and nothing is registered while the camera is closed.
     */
    override fun setOneShotFrameCallback(callback: CameraDevice.PreviewCallback) {
        autoFocus(EmptyAutoFocusCallback())
        camera?.setOneShotPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
                if (data != null) {
                    callback.onPreviewFrame(data, getPreviewSize())
                }
            }
        })
    }

    /**
     * Always throws, so the listener installed in init cannot be replaced.
     */
    override fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    /**
     * A failed start is only printed and leaves previewing false, so a later call can retry.
     */
    private fun startPreviewSafely() {
        if (camera == null) return
        if (previewing) return
        try {
            camera?.startPreview()
            previewing = true
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * A failed stop leaves previewing true.
     */
    private fun stopPreviewSafely() {
        if (camera == null) return
        if (!previewing) return
        try {
            camera?.stopPreview()
            previewing = false
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Ignores the focus result; used where a focus run is wanted but its outcome is not.
     */
    class EmptyAutoFocusCallback internal constructor() : CameraDevice.CameraStateCallback {
        override fun onResult(success: Boolean) {}
    }

    /**
     * Forwards only the success flag; a null callback is allowed and simply skipped.
     */
    private class AutoFocusForwarder(private val callback: CameraDevice.CameraStateCallback?) :
        Camera.AutoFocusCallback {
        override fun onAutoFocus(success: Boolean, camera: Camera) {
            callback?.onResult(success)
        }
    }
}
