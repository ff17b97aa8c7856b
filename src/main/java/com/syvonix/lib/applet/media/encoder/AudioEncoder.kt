/*
 * Encodes mono 16-bit PCM chunks at 44.1 kHz into AAC and adds the result as the manager's audio
 * track. Presentation times come from the byte count rather than a clock, build up over the run
 * and are reset on stop.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class AudioEncoder(avManager: AVEncoderManager) : AbsAVEncoder<AudioEncoder.PcmChunk>(avManager, "video-encoder") {


    private var totalDurationUs = 0L
    private val sampleRate = 44100
    private val channelCount = 1
    private val bitRate = 64000

    /**
     * size is the count of valid bytes at the start of bytes; the constructor rejects a size
     * larger than the array.
     */
    class PcmChunk(val size: Int, val bytes: ByteArray) {
        init {
            if (size > bytes.size) {
                throw IllegalArgumentException("size can not be larger than bytes.size")
            }
        }
    }


    override fun onStop() {
        super.onStop()
        totalDurationUs = 0L
    }

    override fun createMuxerTrack(avManager: AVEncoderManager, format: MediaFormat): AVEncoderManager.MuxerTrack =

        avManager.addAudioTrack(format)!!



    /**
     * A chunk whose array is longer than its valid size marks end of stream.
     */
    override fun isEndOfStream(data: PcmChunk): Boolean {
        return data.bytes.size > data.size
    }

    /**
     * sampleSize = sampleRate * 2 * channelCount * (Present - lastPresent)
     */
    override fun getPresentationTimeUs(data: PcmChunk): Long {
        // Each sample takes two bytes per channel: 4096 bytes / 88,200 bytes per second ≈ 0.046440
        // s, truncated to 46,439 µs.
        val durationUs = ((data.size * 1.0) / (sampleRate * 2 * channelCount) * 1000_000).toLong()
        totalDurationUs += durationUs
        // The total is returned after the add, so the first chunk's time is its own duration, not
        // 0.
        return totalDurationUs
    }

    /**
     * The array is returned as it is when fully used; otherwise only its first size bytes are
     * copied.
     */
    override fun toBytes(data: PcmChunk): ByteArray =
        if (data.bytes.size == data.size) data.bytes else data.bytes.copyOf(data.size)


    override fun createCodec(): MediaCodec {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    }

    override fun createFormat(): MediaFormat {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        // Asks for input buffers of 8192 bytes, which bounds the chunk size that onData can put.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 * 8192)
        return format
    }

}
