package com.syvonix.lib.applet.media.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * The microphone as a source of PCM frames (16-bit mono at 44100 Hz, what AudioEncoder encodes),
 * read on a thread of its own and handed to the listener chunk by chunk, each array exactly full.
 */
class FrameSource {

    interface Listener {
        fun onFrame(frame: ByteArray?, bytes: Int)
    }

    private var listener: Listener? = null

    @Volatile
    private var running = false
    private var thread: Thread? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Needs the RECORD_AUDIO permission; without a usable microphone no frame is delivered.
     */
    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        running = true
        thread = Thread({
            val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            val bufferSize = if (minSize > 0) maxOf(minSize, CHUNK_SIZE) else CHUNK_SIZE
            val record = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                record?.release()
                running = false
                return@Thread
            }
            record.startRecording()
            val buffer = ByteArray(CHUNK_SIZE)
            while (running) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    listener?.onFrame(buffer.copyOf(read), read)
                } else if (read < 0) {
                    break
                }
            }
            record.stop()
            record.release()
        }, "audio-frame-source").apply { start() }
    }

    fun stop() {
        running = false
        thread?.join(500)
        thread = null
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val CHUNK_SIZE = 4096
    }
}
