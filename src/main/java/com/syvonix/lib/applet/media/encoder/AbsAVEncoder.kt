/*
 * Feeds items of type D into an Android MediaCodec encoder and passes the encoded output to a
 * muxer track from AVEncoderManager. onData runs on the message thread: it converts each item with
 * toBytes and queues it with its presentation time. A separate output thread, started by onStart,
 * drains the codec. It creates the muxer track on the first format change and writes samples only
 * while the manager is recording. The two threads share codec, muxerTrack, baseTimestampUs and the
 * volatile stopped flag, which onStop sets before it releases the codec.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock

abstract class AbsAVEncoder<D>(private val avManager: AVEncoderManager, name: String) : MessageThread<D>(name) {

    /**
     * Set in onStart and cleared in onStop, and read by both the message thread and the output
     * thread.
     */
    private var codec: MediaCodec? = null
    private var muxerTrack: AVEncoderManager.MuxerTrack? = null
    /**
     * Presentation time of the first written sample; later samples are shifted by it so the track
     * starts at zero.
     */
    private var baseTimestampUs = 0L
    @Volatile
    private var stopped = false

    /**
     * A dequeue timeout of 0 returns at once, so when the codec has no free input buffer the item
     * is dropped rather than waited for.
     */
    override fun onData(data: D) {
        codec?.let {
            // From Lollipop the input buffer is fetched by index; older releases index into the
            // inputBuffers array, and the queuing is otherwise the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val bytes = toBytes(data)
                val inputIndex = it.dequeueInputBuffer(0)
                if (inputIndex >= 0) {
                    val buffer = it.getInputBuffer(inputIndex) ?: return
                    buffer.clear()

                    // ByteBuffer.put throws if bytes is longer than the buffer's remaining
                    // capacity.
                    buffer.put(bytes)
                    val pts = getPresentationTimeUs(data)
                    if (isEndOfStream(data)) {
                        // An end-of-stream item is queued with length zero, so its bytes are not
                        // encoded.
                        it.queueInputBuffer(inputIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        it.queueInputBuffer(inputIndex, 0, bytes.size, pts, 0)
                    }
                }
            }else {
                val bytes = toBytes(data)
                val inputIndex = it.dequeueInputBuffer(0)
                if (inputIndex >= 0) {
                    val inputs = it.inputBuffers
                    val buffer = inputs[inputIndex] ?: return
                    buffer.clear()
                    buffer.put(bytes)
                    val pts = getPresentationTimeUs(data)
                    if (isEndOfStream(data)) {
                        it.queueInputBuffer(inputIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        it.queueInputBuffer(inputIndex, 0, bytes.size, pts, 0)
                    }
                }
            }
        }
    }

    abstract fun isEndOfStream(data: D): Boolean

    abstract fun getPresentationTimeUs(data: D): Long

    abstract fun toBytes(data: D): ByteArray

    /**
     * Runs on the message thread before any queued item, through onLooperPrepared. The codec must
     * be assigned before the output thread starts, because that thread dereferences it with !!.
     */
    override fun onStart() {
        val format = createFormat()
        val codec = createCodec()
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        this.codec = codec
        codec.start()
        startOutputThread()
    }

    abstract fun createFormat(): MediaFormat

    abstract fun createCodec(): MediaCodec

    override fun onStop() {
        // Set first so the output thread stops dequeuing and leaves any wait on a held buffer.
        stopped = true
        codec?.let {
            it.flush()
            it.stop()
            it.release()
        }

        codec = null
        muxerTrack = null
        baseTimestampUs = 0L
    }


    private fun startOutputThread() {
        Thread {
            val bufferInfo = MediaCodec.BufferInfo()
            // Both dequeue calls use a timeout of 0, so this loop polls without pause until
            // stopped.
            while (!stopped) {
                var outputIndex = try {
                    codec!!.dequeueOutputBuffer(bufferInfo, 0)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    continue
                }
                when (outputIndex) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The track is created once per start; a later format change keeps the
                        // existing track.
                        if (muxerTrack == null) {
                            muxerTrack = createMuxerTrack(avManager, codec!!.outputFormat)
                        }
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {

                    }
                    else -> {
                        // A stop ends the wait on a held buffer too.
                        while (outputIndex >= 0 && !stopped) {
                            // While the manager is not recording, the dequeued buffer is held and
                            // checked again every 10 ms, so the codec cannot reuse it meanwhile.
                            if (!avManager.recording) {
                                SystemClock.sleep(10)
                            } else {
                                // Codec-config data gets size 0, so the limit below equals the
                                // offset and no payload reaches the track.
                                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                    bufferInfo.size = 0
                                }
                                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                    break
                                }
                                // The codec may be stopped and cleared by onStop meanwhile, so it
                                // is read inside the try.
                                try {
                                    val outputBuffer = codec!!.outputBuffers[outputIndex]
                                    outputBuffer.position(bufferInfo.offset)
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                    // Example: if the first written sample has pts 1,000,000 and
                                    // the next 1,040,000, they are written as 0 and 40,000.
                                    if (baseTimestampUs == 0L) {
                                        baseTimestampUs = bufferInfo.presentationTimeUs
                                    }
                                    bufferInfo.presentationTimeUs -= baseTimestampUs
                                    muxerTrack!!.writeSample(outputBuffer, bufferInfo)
                                    codec!!.releaseOutputBuffer(outputIndex, false)
                                    // A negative result here, such as try-again or format-changed,
                                    // ends the inner loop, and control returns to the outer
                                    // dequeue.
                                    outputIndex = codec!!.dequeueOutputBuffer(bufferInfo, 0)
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                    // The sample is dropped: its buffer goes back to the codec if
                                    // it still runs, and the next one is dequeued above.
                                    codec?.runCatching { releaseOutputBuffer(outputIndex, false) }
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }.apply {
            name = "${this@AbsAVEncoder.name}-data-waiter"
        }.start()
    }


    abstract fun createMuxerTrack(avManager: AVEncoderManager, format: MediaFormat): AVEncoderManager.MuxerTrack
}
