/*
 * Records camera preview frames and captured audio into one MPEG-4 file. start creates the muxer,
 * launches an audio and a video encoder, and starts a FrameSource. Preview frames reach the video
 * encoder through frameListener, and PCM chunks reach the audio encoder through byteFrameListener.
 * addAudioTrack and addVideoTrack register output formats and return a MuxerTrack for writing
 * samples, and the muxer starts only once both track indices are set. stop stops the audio source
 * and both encoders, and the second encoder to finish stops and releases the muxer and passes the
 * output path to the callback.
 */
package com.syvonix.lib.applet.media.encoder

import android.content.Context
import android.graphics.ImageFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.audio.FrameSource
import com.syvonix.lib.applet.media.transform.FrameTransformer
import com.syvonix.lib.applet.media.transform.RawImage
import java.nio.ByteBuffer

class AVEncoderManager(
    context: Context
) {

    /**
     * Frames are dropped while videoEncoder is null, that is, before start and after the video
     * encoder's stop completes.
     */
    val frameListener = object : FrameListener() {
        override fun onFrame(yuvFrame: RawImage) {
            videoEncoder?.enqueue(yuvFrame.data)
        }
    }

    private var videoTrack: MuxerTrack? = null
    private var audioTrack: MuxerTrack? = null

    private var outputPath: String? = null
    private var muxer: MediaMuxer? = null

    /**
     * Set true when the muxer starts and false during stop and finish; it is volatile because
     * several callbacks write and read it.
     */
    @Volatile
    var recording = false
        private set(value) {
            field = value
        }
        get() = field

    @Volatile
    private var videoTrackIndex = -1

    @Volatile
    private var audioTrackIndex = -1

    private var audioEncoder: AudioEncoder? = null
    private var videoEncoder: VideoEncoder? = null
    private var audioSource: FrameSource? = null

    private fun hasMuxer(): Boolean = muxer != null

    private fun isReadyToStart(): Boolean =
        audioTrackIndex >= 0 && videoTrackIndex >= 0

    private fun startMuxerIfReady() {
        // The muxer starts on whichever add call sets the second index; for example, if audio is
        // added first as index 0, video's call as index 1 starts it.
        if (isReadyToStart()) {
            muxer!!.start()
            recording = true
        }
    }

    fun addAudioTrack(audioFormat: MediaFormat): MuxerTrack? {
        // Returns null before start and after finish, when no muxer exists.
        if (!hasMuxer()) return null
        audioTrackIndex = muxer!!.addTrack(audioFormat)
        startMuxerIfReady()
        audioTrack = MuxerTrack(muxer!!, audioTrackIndex)
        return audioTrack
    }

    fun addVideoTrack(videoFormat: MediaFormat): MuxerTrack? {
        if (!hasMuxer()) return null
        videoTrackIndex = muxer!!.addTrack(videoFormat)
        startMuxerIfReady()
        videoTrack = MuxerTrack(muxer!!, videoTrackIndex)
        return videoTrack
    }

    fun start(output: String, width: Int, height: Int) {
        outputPath = output
        // The muxer is created before the encoders are launched, because the add-track methods
        // return null without it.
        muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        audioEncoder = AudioEncoder(this).apply { launch() }
        videoEncoder = VideoEncoder(this, width, height).apply {
            launch()
        }
        audioSource = FrameSource()
        audioSource?.apply {
            setListener(byteFrameListener)
            start()
        }
    }

    /**
     * Null frames are skipped; bytes is passed on as the chunk's valid length.
     */
    private val byteFrameListener = object : FrameSource.Listener {
        override fun onFrame(frame: ByteArray?, bytes: Int) {
            if (frame != null) {
                audioEncoder?.enqueue(AudioEncoder.PcmChunk(bytes, frame))
            }
        }
    }

    fun stop(callback: (String) -> Unit) {
        // The audio source is cleared below, so a second stop does nothing; a stop before both
        // tracks were added still stops and releases everything.
        if (audioSource == null) return
        // Runs once, from whichever encoder's stop completes last; it needs outputPath, so it must
        // run before outputPath is cleared.
        fun finish() {
            muxer?.apply {
                // A muxer is started only once both tracks are added, and stop() throws before.
                if (isReadyToStart()) stop()
                release()
            }
            muxer = null
            recording = false
            // Only reached after start, so outputPath is set.
            callback(outputPath!!)
            outputPath = null
        }

        audioTrack = null
        videoTrack = null
        audioSource?.stop()
        audioSource = null
        // Muxing is finished only after both encoders have stopped
        videoEncoder?.requestStop {
            // Each completion clears its own encoder, and the other completion checks for null to
            // decide whether it is the last one.
            videoEncoder = null
            if (audioEncoder == null) finish()
        }
        audioEncoder?.requestStop {
            audioEncoder = null
            if (videoEncoder == null) finish()
        }
        // This turns false immediately, while the muxer may still be finishing asynchronously.
        recording = false
    }

    class MuxerTrack(
        private val muxer: MediaMuxer,
        private val trackIndex: Int
    ) {
        fun writeSample(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            muxer.writeSampleData(trackIndex, data, bufferInfo)
        }
    }

    /**
     * Turns camera preview frames into NV21 RawImages, passing them through the optional
     * transformer first.
     */
    abstract class FrameListener : CameraDevice.PreviewCallback {

        private var filter: FrameTransformer? = null

        abstract fun onFrame(frame: RawImage)

        fun setFilter(filter: FrameTransformer) {
            this.filter = filter
        }

        override fun onPreviewFrame(nv21Frame: ByteArray, frameSize: CameraDevice.PreviewSize) {
            // apply returns the non-null filter, so the elvis branch runs only when no filter is
            // set; the transformed bytes keep the transformer's output dimensions.
            filter?.apply {
                transform(nv21Frame, frameSize.width, frameSize.height).let {
                    onFrame(RawImage(it.bytes, it.width, it.height, ImageFormat.NV21))
                }
            } ?: onFrame(RawImage(nv21Frame, frameSize.width, frameSize.height, ImageFormat.NV21))
        }
    }
}
