package com.syvonix.lib.applet.camera

import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.Result
import com.syvonix.lib.applet.media.CameraDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.lang.reflect.Proxy
import java.util.Collections

/**
 * The scan step of the camera component in scanCode mode: preview frames (NV21, as the camera
 * delivers them) decoded off the main thread, one frame asked for after another.
 */
@RunWith(RobolectricTestRunner::class)
class QrCodeScannerTest {

    private val w = 320
    private val h = 120

    /** An NV21 frame of a bar code; a null text gives a blank frame. */
    private fun frame(text: String?): ByteArray {
        // NV21 size for 320x120: 38400 luma plus 19200 chroma bytes. Chroma 128 is neutral, so
        // only luma carries the code.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        val bits = text?.let { MultiFormatWriter().encode(it, BarcodeFormat.CODE_128, w, h) }
        // Bars are black (0) and spaces white (255), written to the luma plane only.
        for (y in 0 until h) for (x in 0 until w) frame[y * w + x] = if (bits?.get(x, y) == true) 0 else 255.toByte()
        return frame
    }

    /** A back camera turned 90 degrees that hands out the given frames, one per request. */
    private fun camera(frames: MutableList<ByteArray>): CameraDevice =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraDevice::class.java)) { _, method, args ->
            when (method.name) {
                "getOrientationDegrees" -> 90
                "getPreviewSize" -> CameraDevice.PreviewSize(w, h)
                "setOneShotFrameCallback" -> frames.removeFirstOrNull()?.let {
                    (args[0] as CameraDevice.PreviewCallback).onPreviewFrame(it, CameraDevice.PreviewSize(w, h))
                }
                else -> null
            }
        } as CameraDevice

    /** Scans [frames] with a callback that keeps scanning; gives the codes reported once [count] are in. */
    private fun scan(frames: MutableList<ByteArray>, count: Int): List<String> {
        // Any media the scanner plays gets a 100 ms duration and no prepare delay under the shadow
        // player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val read = Collections.synchronizedList(mutableListOf<String>())
        val scanner = QrCodeScanner(RuntimeEnvironment.getApplication(), camera(frames), true, false)
        scanner.start(object : QrCodeScanner.ScanResultCallback {
            override fun onResult(result: Result): Boolean {
                read += result.text + " " + result.barcodeFormat
                return true
            }
        })
        var tries = 0
        // Up to 500 rounds of 10 ms, idling the main looper each time so results posted there are
        // delivered.
        while (read.size < count && tries++ < 500) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        scanner.release()
        return read.toList()
    }

    @Test
    fun framesAreDecodedUntilACodeIsReadAndTheSameCodeIsReportedOnce() {
        val frames = mutableListOf(frame(null), frame("C9-4711"), frame("C9-4711"), frame("C9-0815"))
        assertEquals(listOf("C9-4711 CODE_128", "C9-0815 CODE_128"), scan(frames, 2))
        // Every frame was taken, so scanning went on after the first read while the repeated code
        // was reported once.
        assertEquals(0, frames.size)
    }

    @Test
    fun aFrameThatFailsBetweenTwoReadsOfOneCodeDoesNotReportItAgain() {
        // The blank frame between the two reads of C9-4711 must not make the second one count as
        // new.
        val frames = mutableListOf(frame("C9-4711"), frame(null), frame("C9-4711"), frame("C9-0815"))
        assertEquals(listOf("C9-4711 CODE_128", "C9-0815 CODE_128"), scan(frames, 2))
    }
}
