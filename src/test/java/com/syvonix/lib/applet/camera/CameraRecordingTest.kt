/*
 * Robolectric tests that play the device for the camera component and the recording pipeline
 * behind it. device grants camera and microphone, adds a back camera turned 90 degrees and
 * installs pass-through AVC and AAC encoders; the video encoder keeps each input frame in frames.
 * The microphone hands back a full buffer every 40 ms. insertCamera has the page insert the
 * component, allows its scope dialog, gives the Camera1 view a 240x300 surface and waits for
 * insertCamera:ok. startRecording then starts a record and feeds NV21 frames until the encoder
 * holds one. The remaining tests drive Camera1, AVEncoderManager and EncodeConfig directly.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.syvonix.lib.applet.AppletIds
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.camera.Camera1
import com.syvonix.lib.applet.media.codec.EncodeConfig
import com.syvonix.lib.applet.media.encoder.AVEncoderManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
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

    /**
     * Accepts the scope dialog that is showing; insertCamera and startRecord each raise one.
     */
    private fun allowScope() {
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Synchronized because codec threads add frames while the test thread reads them.
     */
    private val frames = Collections.synchronizedList(mutableListOf<ByteArray>())
    /**
     * A 4:2:0 frame of 480x600: 288000 luma bytes plus half as many chroma bytes, 432000 in all.
     */
    private val frameBytes = 480 * 600 * 3 / 2

    /** The device: camera and microphone allowed, a back camera, the two encoders and a paced microphone. */
    private fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Camera 0 faces back with orientation 90, so frames must be turned upright before
        // encoding.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        // Sets a parameter on camera 0 and releases it before the component opens the camera.
        Camera.open(0).apply { parameters.set("jpeg-thumbnail-size-values", "160x120") }.release()
        // Input and output buffers both hold one whole frame; each input is copied to the output
        // and kept in frames for the checks.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            output.put(ByteArray(input.remaining()).also { input.get(it); frames += it })
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        // Each read sleeps 40 ms and reports a full buffer, giving the audio track a steady pace.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(40)
                return sizeInBytes
            }
        })
    }

    /** The page's camera component with [webviewId], its preview on a 240x300 surface. */
    private fun insertCamera(webviewId: Int): Camera1 {
        // "low" asks for 480 wide: the 640x480 preview, turned upright to 480x640, cut to the 240:300 view
        val page = c.activity.currentPage!!.currentPageCore!!.pageWebView
        // The insert comes from the page's JS handler with callback id 7; its scope dialog is
        // allowed right after.
        page.jsHandler.invoke("insertCamera", """{"cameraId":"c1","webviewId":$webviewId,"position":{"left":0,"top":0,"width":240,"height":300},"flash":"off","resolution":"low"}""", "7")
        allowScope()
        val player = page.findViewById<CameraLayout>(AppletIds.cameraLayout).let { layout ->
            c.waitFor { layout.childCount > 0 && (layout.getChildAt(0) as Camera1).pendingAction != null }
            layout.getChildAt(0) as Camera1
        }
        player.setSurfaceTexture(SurfaceTexture(0))
        // Handing over a surface and reporting it available at 240x300 lets the component finish
        // opening.
        player.surfaceTextureListener!!.onSurfaceTextureAvailable(player.surfaceTexture!!, 240, 300)
        // The answer reaches the page's WebView and reports maxZoom 0.
        c.waitFor { shadowOf(page).lastEvaluatedJavascript == c.pageAnswer("""{"errMsg":"insertCamera:ok","maxZoom":0}""") }
        return player
    }

    /** Inserts the camera with [webviewId] and starts recording, until the first frame is in the encoder. */
    private fun startRecording(webviewId: Int) {
        device()
        val player = insertCamera(webviewId)
        val start = c.send("cameraContextInvoke", """{"cname":"startRecord"}""")
        allowScope()
        assertEquals("startRecord:ok", c.result(start).getString("errMsg"))
        // Frames reach the recorder only once a preview callback is registered, so that is awaited
        // first.
        c.waitFor { player.previewCallbacks.isNotEmpty() }
        // Reads Camera1's private camera field by reflection to feed preview frames through its
        // shadow.
        val camera = shadowOf(ReflectionHelpers.getField<Camera>(player, "camera"))
        // 640x480 NV21: the first 307200 bytes (Y) are 81, then V and U alternate, 240 at even
        // indices and 90 at odd ones.
        val nv21 = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) 81 else if (it % 2 == 0) 240.toByte() else 90 }
        // The frame is fed again on each poll, since recording may drop the first frames until the
        // encoder is ready.
        c.waitFor { camera.invokePreviewCallback(nv21); frames.isNotEmpty() }
    }

    @Test
    fun recordingRunsThroughTheTransformsIntoTheEncoderAndStopAnswersWithTheFiles() {
        startRecording(1)
        val dir = File(c.activity.mAppConfig.getMiniAppTempPath(c.activity))
        // Recording writes exactly one .mp4 into the applet's temp folder.
        val video = dir.listFiles()!!.single { it.name.endsWith(".mp4") }
        // the encoder's output thread has written the frame (a stop flushes what it has not)
        c.waitFor { video.length() >= frameBytes }
        // Gives the shadow retriever a frame at time 0 for this video, so stopRecord can make a
        // thumbnail.
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888))
        val answer = c.result(c.send("cameraContextInvoke", """{"cname":"stopRecord"}"""))

        // upright 480x600 in the encoder's NV12 (U before V), from the camera's NV21
        val frame = frames.first()
        assertEquals(frameBytes, frame.size)
        // The 480x600 luma plane keeps only the value 81.
        assertEquals(setOf(81.toByte()), frame.take(480 * 600).toSet())
        // Every chroma pair is (90, 240), with U first: the NV21 input's V,U order was swapped to
        // NV12.
        assertEquals(listOf(90.toByte(), 240.toByte()), frame.drop(480 * 600).chunked(2).distinct().single())
        assertEquals("stopRecord:ok", answer.getString("errMsg"))
        // The answer names the kept video with a tmp_ prefix, and the thumbnail as a jpg with
        // tmp_thumb_ in front of the video's name.
        assertEquals("finfile://tmp_${video.name}", answer.getString("tempVideoPath"))
        assertEquals("finfile://tmp_thumb_${video.nameWithoutExtension}.jpg", answer.getString("tempThumbPath"))
        assertTrue(File(dir, "tmp_${video.name}").length() >= frameBytes)
        assertTrue(File(dir, "tmp_thumb_${video.nameWithoutExtension}.jpg").length() > 0)
    }

    @Test
    fun stopRecordFailsWhenTheVideoHasNoFrameForTheThumbnail() {
        startRecording(4)
        // No frame was added to the retriever for this video, so the thumbnail cannot be made and
        // stopRecord fails.
        assertEquals("cameraContextInvoke:fail", c.result(c.send("cameraContextInvoke", """{"cname":"stopRecord"}""")).getString("errMsg"))
    }

    @Test
    fun removeCameraReleasesACameraThatOnlyPreviews() {
        device()
        val player = insertCamera(2)
        assertEquals("removeCamera:ok", c.call("cameraContextInvoke", """{"cname":"removeCamera","webviewId":2}""").getString("errMsg"))
        // Removing a camera that never recorded closes it.
        c.waitFor { !player.isOpened() }
    }

    @Test
    fun focusRegainedResumesTheCameraThatLosingFocusPausedWhileRecording() {
        device()
        val player = insertCamera(3)
        val start = c.send("cameraContextInvoke", """{"cname":"startRecord"}""")
        allowScope()
        assertEquals("startRecord:ok", c.result(start).getString("errMsg"))
        c.waitFor { player.previewCallbacks.isNotEmpty() }
        val layout = player.parent as CameraLayout
        // Losing window focus while recording closes the camera and stops the recording.
        layout.onWindowFocusChanged(false)
        c.waitFor { !player.isOpened() && !CameraManager.proxyCamera.isRecording() }
        // Regaining focus reopens the camera.
        layout.onWindowFocusChanged(true)
        c.waitFor { player.isOpened() }
    }

    @Test
    fun aRecordingStoppedBeforeItsTracksAreAddedStillEndsWithItsFile() {
        device()
        val path = File(app.cacheDir, "early.mp4").path
        val saved = Collections.synchronizedList(mutableListOf<String>())
        // stop follows start at once, before any track is added, yet the callback still receives
        // the path.
        AVEncoderManager(app).apply { start(path, 480, 600) }.stop { saved += it }
        c.waitFor { saved.isNotEmpty() }
        assertEquals(listOf(path), saved.toList())
    }

    @Test
    fun aRecordingNarrowerThanTheEncodersLeastWidthGetsACompressConfig() {
        val path = File(app.cacheDir, "small.mp4").path
        // Only metadata is registered for the path: 48x48 at a bitrate of 100000.
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "48", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "48",
            MediaMetadataRetriever.METADATA_KEY_BITRATE to "100000").forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(path, key, value) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { _, _ -> })
        // an encoder of 64x64 to 1920x1088
        val info = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC); setString("size-range", "64x64-1920x1088") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(info).setIsEncoder(true)
                .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()).build())
        // The 48x48 source is raised to the encoder's least size, 64x64.
        assertEquals("64x64", EncodeConfig.create(path).let { "${it.width}x${it.height}" })
    }

    /** A back camera opened on a 240x300 surface, as the camera component opens it. */
    private fun open(player: Camera1) = player.apply {
        setSurfaceTexture(SurfaceTexture(0))
        surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture!!, 240, 300)
        // Opens camera 0 at width 480 with flash off and an empty callback.
        openCamera(0, 480, "off") {}
    }

    @Test
    fun aPreviewCallbackAddedBeforeTheCameraOpensGetsItsFrames() {
        device()
        val sizes = mutableListOf<Int>()
        val player = Camera1(c.activity)
        // Registered before openCamera, yet it must still be attached once the camera opens.
        player.addPreviewCallback(object : CameraDevice.PreviewCallback {
            override fun onPreviewFrame(data: ByteArray, size: CameraDevice.PreviewSize) { sizes += data.size }
        })
        open(player)
        // A 12-byte frame fed through the shadow reaches the callback unchanged in size.
        shadowOf(ReflectionHelpers.getField<Camera>(player, "camera")).invokePreviewCallback(ByteArray(12))
        assertEquals(listOf(12), sizes)
    }

    @Test
    fun aCaptureStillPendingWhenTheCameraClosesDoesNotBlockCapturesAfterItOpensAgain() {
        device()
        var captures = 0
        // a picture not taken yet: the capture stays pending
        val pending = object : CameraDevice.JpegCallback {
            override fun accept(jpeg: ByteArray, rotation: Int): Boolean { captures++; return false }
        }
        val player = open(Camera1(c.activity))
        // The capture stays pending (accept returns false) when close runs.
        player.takePicture(pending)
        player.close()
        open(player).takePicture(pending)
        // The second capture after reopening also reaches the callback, so the pending one did not
        // block it.
        assertEquals(2, captures)
    }
}
