package com.syvonix.lib.applet.media.codec

import java.io.File

/**
 * Makes a smaller copy of a video: the video track re-encoded (H.264) at the size and bitrate of
 * an EncodeConfig, the audio track copied as it is.
 */
object VideoSlimmer {

    /**
     * Told from the task's thread: onStart, onProgress while encoding, then onSuccess and
     * onComplete, or onError, or onCancel after cancel().
     */
    interface Callback {
        fun onStart()

        fun onSuccess(outputFile: File)

        fun onError(throwable: Throwable?)

        fun onProgress(percent: Float, taskId: Long)

        fun onCancel()

        fun onComplete(timeCost: Long)
    }

    /**
     * The task comes back already started. Keep it if the compression may need to be cancelled.
     */
    fun compress(source: String, output: String, config: EncodeConfig, callback: Callback): CompressTask {
        return CompressTask(source, output, config, callback).also { it.start() }
    }
}
