/*
 * Scans barcodes from camera preview frames, one frame at a time. start() starts the scan thread
 * and asks the camera, through the main thread, for a single frame. frameListener passes each NV21
 * frame to scanHandler, which decodes it on the scan thread and then asks for the next frame, so
 * at most one frame is being decoded at once. A decoded code goes to the callback with a beep; if
 * the callback returns false, no further frame is requested and scanning pauses. release() stops
 * the thread and frees the beep player; handled, lastResult, running and the player are shared
 * between the two threads.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.CameraDevice
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import kotlin.text.Charsets

internal class QrCodeScanner(
    context: Context,
    private val camera: CameraDevice,
    isOnly1DMode: Boolean,
    isOnlyQRMode: Boolean
) {
    /**
     * Camera calls go through this main-looper handler, so they run on the main thread whichever
     * thread asks for a frame.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val scanThread = HandlerThread("Scanning")

    /**
     * Lazy, so scanThread.looper is read only on first use in frameListener, which can only fire
     * after start() has started scanThread.
     */
    private val scanHandlerLazy = lazy {
        Handler(scanThread.looper, object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                // Message 1 is the only kind sent here; frameListener sends it with the raw NV21
                // frame as obj.
                if (msg.what == 1) {
                    val data = msg.obj as ByteArray
                    val result = decodePreviewFrame(data)
                    if (result == null) {
                        // Nothing decoded in this frame, so ask for another one and keep the loop
                        // going.
                        requestFrame()
                    } else {
                        // 与上次已处理的结果相同时不再回调
                        if (handled && lastResult != null && result.text == lastResult?.text) {
                            lastResult = result
                            requestFrame()
                            return true
                        }
                        // After release() sets callback to null, a decoded frame neither beeps nor
                        // requests another frame, so the loop ends here.
                        callback?.let {
                            val handle = it.onResult(result)
                            startBeep()
                            // If the callback returns false, no new frame is requested, and
                            // handled = false also turns off the duplicate check above.
                            if (handle) {
                                requestFrame()
                            }
                            handled = handle
                        }
                        // Only a read code is kept: a frame that fails to decode in between leaves
                        // the last one, so the same code seen again is still skipped.
                        lastResult = result
                    }
                }
                return true
            }
        })
    }

    private var handled: Boolean = false
    private var lastResult: Result? = null
    private var running: Boolean = false
    private var callback: ScanResultCallback? = null
    private val frameListener = object : CameraDevice.PreviewCallback {
        override fun onPreviewFrame(nv21Frame: ByteArray, frameSize: CameraDevice.PreviewSize) {
            if (!running) {
                return
            }
            scanHandler.obtainMessage(1, nv21Frame).sendToTarget()
        }
    }

    private val reader = MultiFormatReader()

    init {
        val formats = ArrayList<BarcodeFormat>()
        if (isOnly1DMode) {
            formats.addAll(
                arrayListOf(
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14,
                    BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR
                )
            )
        }

        if (isOnlyQRMode) {
            formats.add(BarcodeFormat.QR_CODE)
        }
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats,
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to Charsets.UTF_8
        )
        reader.setHints(hints)
    }

    private val beepPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.beep)

    /**
     * Only degrees == 90 rotates; 0, 180, 270 or any other value passes the frame through
     * unrotated.
     */
    private fun rotateLuminanceSource(nv21Data: ByteArray, width: Int, height: Int, degrees: Int): PlanarYUVLuminanceSource {
        return if (degrees == 90) {
            // 亮度平面顺时针旋转 90 度
            val rotated = ByteArray(nv21Data.size)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Source pixel (x, y) goes to row x, column height-1-y of an image height
                    // wide. For example, width 4, height 3, pixel (1, 0) goes to index 1*3+2 = 5.
                    // Only the first width*height bytes, the luminance plane, are filled.
                    rotated[x * height + height - y - 1] = nv21Data[x + y * width]
                }
            }
            // Width and height are swapped to match the rotated plane. The last argument asks
            // ZXing to mirror each row.
            PlanarYUVLuminanceSource(
                rotated,
                height,
                width,
                0,
                0,
                height,
                width,
                true
            )
        } else {
            PlanarYUVLuminanceSource(
                nv21Data,
                width,
                height,
                0,
                0,
                width,
                height,
                true
            )
        }
    }

    /**
     * Any Throwable from decoding, including ZXing's not-found case, becomes null.
     */
    private fun decodeBitmap(bitmap: BinaryBitmap): Result? {
        return try {
            reader.decodeWithState(bitmap)
        } catch (ignored: Throwable) {
            null
        } finally {
            // Clears the reader's per-decode state so the next frame starts fresh, whether or not
            // this one succeeded.
            reader.reset()
        }
    }

    private fun decodePreviewFrame(data: ByteArray): Result? {
        val previewSize = camera.getPreviewSize()
        return decodeWithFallback(data, previewSize)
    }

    private fun decodeWithFallback(
        data: ByteArray,
        previewSize: CameraDevice.PreviewSize
    ): Result? {
        // Orientation is read on every frame, so a change takes effect on the next frame.
        val rotate = camera.getOrientationDegrees()

        val width = previewSize.width
        val height = previewSize.height
        val rotateSource = rotateLuminanceSource(data, width, height, rotate)
        val bitmap = BinaryBitmap(HybridBinarizer(rotateSource))
        // 按相机方向解码失败时，再按原始方向尝试
        return decodeBitmap(bitmap) ?: run {
            val unrotatedSource = rotateLuminanceSource(data, width, height, 0)
            val unrotatedBitmap = BinaryBitmap(HybridBinarizer(unrotatedSource))
            decodeBitmap(unrotatedBitmap)
        }
    }

    @Synchronized
    private fun startBeep() {
        // release() may have run on another thread while this result was decoded; the player is
        // released then.
        if (running) {
            beepPlayer.start()
        }
    }

    @Synchronized
    private fun requestFrame() {
        // The one-shot callback delivers just one frame, so each frame must be asked for again.
        mainHandler.post(object : Runnable {
            override fun run() {
                camera.setOneShotFrameCallback(frameListener)
            }
        })
    }

    private val scanHandler: Handler
        get() = scanHandlerLazy.value

    /**
     * Shares a lock with startBeep, so the beep player is not started while it is being stopped
     * and released.
     */
    @Synchronized
    fun release() {
        if (!running) {
            return
        }

        lastResult = null
        callback = null
        // quitSafely lets messages already queued finish; the player is stopped and released right
        // after.
        scanThread.quitSafely()
        beepPlayer.stop()
        beepPlayer.release()
        running = false
    }

    /**
     * Returns at once if already running.
     */
    fun start(callback: ScanResultCallback) {
        if (running) {
            return
        }

        this.callback = callback
        scanThread.start()

        // Beep volume is set to 0.1 on both channels.
        beepPlayer.setVolume(0.1f, 0.1f)

        requestFrame()

        // Set after the first frame is requested, and frameListener drops frames while this is
        // false.
        running = true
    }

    interface ScanResultCallback {
        /**
         * @return true 可在有结果回调后继续扫码
         */
        fun onResult(result: Result): Boolean
    }

    companion object {
        private val TAG = QrCodeScanner::class.java.simpleName
    }
}
