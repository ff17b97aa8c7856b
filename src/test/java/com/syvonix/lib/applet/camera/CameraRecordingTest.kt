package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaFormat
import com.syvonix.lib.applet.AppletIds
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.camera.Camera1
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Collections

/**
 * The camera component as the page inserts it and the service records with it: preview frames
 * (NV21) through the back camera's transforms into the video encoder, the answer to stopRecord.
 * The test plays the device: a back camera turned 90 degrees, the preview's surface, a paced
 * microphone and pass-through codecs that keep what they are given.
 */
@RunWith(RobolectricTestRunner::class)
class CameraRecordingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val c = ApiTestContainer(app)

    private fun allowScope() {
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private val frameBytes = 480 * 600 * 3 / 2

    /** The camera stack outlives the test's container; the next test opens its own camera. */
    @After
    fun closeTheCamera() = CameraManager.proxyCamera.close()

    /** Inserts the camera and starts recording; gives the frames the encoder receives, once the first is in. */
    private fun startRecording(): List<ByteArray> {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        Camera.open(0).apply { parameters.set("jpeg-thumbnail-size-values", "160x120") }.release()
        val frames = Collections.synchronizedList(mutableListOf<ByteArray>())
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            output.put(ByteArray(input.remaining()).also { input.get(it); frames += it })
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(40)
                return sizeInBytes
            }
        })

        // "low" asks for 480 wide: the 640x480 preview, turned upright to 480x640, cut to the 240:300 view
        val page = c.activity.currentPage!!.currentPageCore!!.pageWebView
        page.jsHandler.invoke("insertCamera", """{"cameraId":"c1","webviewId":1,"position":{"left":0,"top":0,"width":240,"height":300},"flash":"off","resolution":"low"}""", "7")
        allowScope()
        val player = page.findViewById<CameraLayout>(AppletIds.cameraLayout).let { layout ->
            c.waitFor { layout.childCount > 0 && (layout.getChildAt(0) as Camera1).pendingAction != null }
            layout.getChildAt(0) as Camera1
        }
        player.setSurfaceTexture(SurfaceTexture(0))
        player.surfaceTextureListener!!.onSurfaceTextureAvailable(player.surfaceTexture!!, 240, 300)
        c.waitFor { shadowOf(page).lastEvaluatedJavascript == c.pageAnswer("""{"errMsg":"insertCamera:ok","maxZoom":0}""") }

        val start = c.send("cameraContextInvoke", """{"cname":"startRecord"}""")
        allowScope()
        assertEquals("startRecord:ok", c.result(start).getString("errMsg"))
        c.waitFor { player.previewCallbacks.isNotEmpty() }
        val camera = shadowOf(ReflectionHelpers.getField<Camera>(player, "camera"))
        val nv21 = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) 81 else if (it % 2 == 0) 240.toByte() else 90 }
        c.waitFor { camera.invokePreviewCallback(nv21); frames.isNotEmpty() }
        return frames
    }

    @Test
    fun recordingRunsThroughTheTransformsIntoTheEncoderAndStopAnswersWithTheFiles() {
        val frames = startRecording()
        val dir = File(c.activity.mAppConfig.getMiniAppTempPath(c.activity))
        val video = dir.listFiles()!!.single { it.name.endsWith(".mp4") }
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888))
        val answer = c.result(c.send("cameraContextInvoke", """{"cname":"stopRecord"}"""))

        // upright 480x600 in the encoder's NV12 (U before V), from the camera's NV21
        val frame = frames.first()
        assertEquals(frameBytes, frame.size)
        assertEquals(setOf(81.toByte()), frame.take(480 * 600).toSet())
        assertEquals(listOf(90.toByte(), 240.toByte()), frame.drop(480 * 600).chunked(2).distinct().single())
        assertEquals("stopRecord:ok", answer.getString("errMsg"))
        assertEquals("finfile://tmp_${video.name}", answer.getString("tempVideoPath"))
        assertEquals("finfile://tmp_thumb_${video.nameWithoutExtension}.jpg", answer.getString("tempThumbPath"))
        assertTrue(File(dir, "tmp_${video.name}").length() >= frameBytes)
        assertTrue(File(dir, "tmp_thumb_${video.nameWithoutExtension}.jpg").length() > 0)
    }

    @Test
    fun stopRecordFailsWhenTheVideoHasNoFrameForTheThumbnail() {
        startRecording()
        assertEquals("cameraContextInvoke:fail", c.result(c.send("cameraContextInvoke", """{"cname":"stopRecord"}""")).getString("errMsg"))
    }
}
