/*
 * Encodes raw frames of the given size to H.264 (AVC) and adds the result as the manager's video
 * track. Frames pass through unchanged and never flag end of stream. They are timed from the wall
 * clock relative to the first frame, and that base is cleared on stop.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class VideoEncoder(avManager: AVEncoderManager, private val width: Int, private val height: Int) : AbsAVEncoder<ByteArray>(avManager, "video-encoder") {
    private var baseTimeUs = 0L
    override fun getPresentationTimeUs(data: ByteArray): Long {
        // The base is taken on the first frame, so that frame gets a time near 0 and later ones
        // the elapsed microseconds.
        if (baseTimeUs == 0L) {
            baseTimeUs = nowMicros()
        }
        return nowMicros() - baseTimeUs
    }

    override fun onStop() {
        super.onStop()
        baseTimeUs = 0L
    }

    override fun isEndOfStream(data: ByteArray): Boolean {
        return false
    }

    override fun createMuxerTrack(avManager: AVEncoderManager, format: MediaFormat): AVEncoderManager.MuxerTrack = avManager.addVideoTrack(format)!!

    override fun toBytes(data: ByteArray): ByteArray {
        prepareFrame(data)
        return data
    }

    fun prepareFrame(data: ByteArray): ByteArray {
        return data
    }

    override fun createCodec(): MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

    override fun createFormat(): MediaFormat {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
        // Frames must already be in YUV 4:2:0 semi-planar layout, since toBytes does not convert
        // them.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        // The bit rate is six bits per second for each pixel: 1280×720 gives 5,529,600 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24)
        // A key frame is requested every 10 seconds, which is every 240 frames at the set 24
        // frames per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        return format
    }

}
