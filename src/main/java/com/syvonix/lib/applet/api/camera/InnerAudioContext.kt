/*
 * Wraps one MediaPlayer for a single audio context id and reports its lifecycle to the applet's
 * service layer as onInnerAudio messages that carry that id. Construction configures the player
 * and, if src resolves to a path, starts asynchronous preparation. The prepared callback then
 * seeks to startTime, clears stopped, and starts playback when autoPlay is set. play either
 * resumes or re-prepares the current source, or resets the player onto a new one. pause and seek
 * check the stopped and released flags. While the player is playing, a runnable on the main
 * handler sends onTimeUpdate every 200 ms.
 */
package com.syvonix.lib.applet.api.camera

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.DomainCrtCache.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

internal class InnerAudioContext(
    private val activity: FinAppHomeActivity,
    val id: String,
    private var src: String,
    private var startTime: Int,
    private var autoPlay: Boolean,
    private var looping: Boolean,
    private var volume: Float,
    private var playbackRate: Float
) {
    /**
     * Set by stop and cleared once the source is prepared again (and by startPlayer). While set,
     * pause and seek are ignored, and play re-prepares the source.
     */
    private var stopped: Boolean = false
    /**
     * Set by destroy. After that, play, pause, seek and destroy return without touching the
     * released player.
     */
    private var released: Boolean = false
    /**
     * Created once and reused across sources through reset(). It is never replaced after release,
     * so the instance is finished once destroy has run.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Created by scheduleProgressUpdate and then reused, so removeCallbacks in
     * cancelProgressUpdate targets the same object that was posted.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Lazy, so the config is fetched only when a non-network, non-empty src has to be resolved.
     */
    private val appConfig: AppConfig by lazy {
        AppletHolder.getAppConfig()
    }

    init {
        // Runs during construction, so every listener is in place before any prepare begins.
        initPlayer()
    }

    private fun initPlayer() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                )
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer.isLooping = looping
            mediaPlayer.setVolume(volume, volume)
            // Only the start of buffering is forwarded, as onWaiting. Every other info code is
            // logged and dropped.
            mediaPlayer.setOnInfoListener { mp, what, extra ->
                FinAppTrace.d("InnerAudioContext", "onInfo $mp, $what, $extra")
                when (what) {
                    MediaPlayer.MEDIA_INFO_UNKNOWN -> {
                    }
                    MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> {
                    }
                    MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    }
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> notifyWaiting()
                    else -> {
                    }
                }
                return@setOnInfoListener true
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener { mp, what, extra ->
                FinAppTrace.e("InnerAudioContext", "onError $mp, $what, $extra")
                // A specific cause in extra wins; otherwise the error is reported by what
                when (extra) {
                    // Example: what = MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_IO reports
                    // 10003. The same what with an unrecognised extra reports -1.
                    MediaPlayer.MEDIA_ERROR_MALFORMED ->
                        notifyError(10004, "MEDIA_ERROR_MALFORMED")
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT ->
                        notifyError(10001, "MEDIA_ERROR_TIMED_OUT")
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED ->
                        notifyError(10004, "MEDIA_ERROR_UNSUPPORTED")
                    MediaPlayer.MEDIA_ERROR_IO ->
                        notifyError(10003, "MEDIA_ERROR_IO")
                    else -> when (what) {
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED ->
                            notifyError(10001, "MEDIA_ERROR_SERVER_DIED")
                        MediaPlayer.MEDIA_ERROR_UNKNOWN ->
                            notifyError(-1, "MEDIA_ERROR_UNKNOWN")
                        else -> notifyError(-1, "ERROR_UNKNOWN")
                    }
                }
                // Stops the progress loop, so no further onTimeUpdate ticks follow an onError.
                cancelProgressUpdate()
                return@setOnErrorListener true
            }
            mediaPlayer.setOnCompletionListener {
                FinAppTrace.d("InnerAudioContext", "onCompletion $it")
                notifyEnded()
                cancelProgressUpdate()
            }
            mediaPlayer.setOnSeekCompleteListener {
                FinAppTrace.d("InnerAudioContext", "onSeekComplete $it")
                notifySeeked()
            }
            // Order matters here. stopped is cleared before seek(startTime) because seekInternal
            // ignores requests while stopped, so a re-prepare after stop would otherwise skip the
            // seek.
            mediaPlayer.setOnPreparedListener {
                notifyCanplay()
                stopped = false
                seek(startTime)
                if (autoPlay) {
                    startPlayer()
                }
            }
            // An empty src leaves the player without a data source, so nothing is prepared until
            // play supplies a source.
            if (resolveSourcePath().isNotEmpty()) {
                mediaPlayer.setDataSource(resolveSourcePath())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Playback speed needs API 23, so older devices play at normal speed.
                    mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
                mediaPlayer.prepareAsync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resolveSourcePath(): String {
        return when {
            src.isEmpty() -> "" //ignore
            URLUtil.isNetworkUrl(src) -> src
            src.startsWith("finfile://usr/") -> appConfig.getUserDataFileAbsolutePath(activity, src)
            src.startsWith("finfile://") -> appConfig.getFinFileAbsolutePath(activity, src)
            else -> {
                appConfig.getMiniAppSourcePath(activity) + src.removePrefix("/")
            }
        }
    }

    /**
     * For the same src, play re-prepares only after stop, and the prepared callback then starts
     * playback because autoPlay is set to true here. Otherwise play resumes a paused player and
     * does nothing to one that is already playing. A different src always resets the player and
     * prepares it again.
     */
    fun play(src: String, startTime: Int, autoPlay: Boolean, looping: Boolean, volume: Float, playbackRate: Float) {
        try {
            // After destroy the player has been released, so play returns without touching it.
            if (released) {
                FinAppTrace.d("InnerAudioContext", "play $released")
                return
            }
            this.startTime = startTime
            this.autoPlay = true
            this.looping = looping
            this.volume = volume
            this.playbackRate = playbackRate
            if (this.src == src) {
                if (stopped) {
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(resolveSourcePath())
                    mediaPlayer.prepareAsync()
                } else if (!mediaPlayer.isPlaying) {
                    startPlayer()
                }
            } else {
                this.src = src
                mediaPlayer.reset()
                mediaPlayer.setDataSource(resolveSourcePath())
                mediaPlayer.prepareAsync()
            }
            // Looping, volume and speed are applied in every branch, including while the player is
            // still preparing.
            mediaPlayer.isLooping = looping
            mediaPlayer.setVolume(volume, volume)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every path into playback passes through here. It clears stopped, sends onPlay and restarts
     * the 200 ms progress loop.
     */
    private fun startPlayer() {
        mediaPlayer.start()
        stopped = false
        notifyPlay()
        resetProgressUpdate()
    }

    fun pause() {
        // No onPause is sent when nothing is playing, so repeated pause calls report only once.
        if (stopped || released || !mediaPlayer.isPlaying) {
            return
        }
        mediaPlayer.pause()
        notifyPause()
        cancelProgressUpdate()
    }

    fun destroy() {
        if (released) {
            return
        }
        // Stops, releases, then cancels the progress loop. Setting released last makes later play,
        // pause, seek and destroy calls return early.
        mediaPlayer.stop()
        mediaPlayer.release()
        cancelProgressUpdate()
        released = true
    }

    fun stop() {
        // Leaves the player in a state that needs a new prepare. The stopped flag makes the next
        // play of the same src re-prepare instead of calling start.
        mediaPlayer.stop()
        stopped = true
        notifyStop()
    }

    fun seek(position: Int) {
        // position is in seconds, while seekTo takes milliseconds, so 3 becomes 3000.
        seekInternal(position * 1000)
    }

    private fun seekInternal(position: Int) {
        if (stopped || released) {
            return
        }
        // onSeeking is sent before the request, and onSeeked follows from the seek-complete
        // listener.
        notifySeeking()
        mediaPlayer.seekTo(position)
    }

    /**
     * Cancelling first keeps a second start from leaving two pending posts of the runnable, which
     * would double the update rate.
     */
    private fun resetProgressUpdate() {
        cancelProgressUpdate()
        scheduleProgressUpdate()
    }

    private fun scheduleProgressUpdate() {
        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                // Re-posts itself every 200 ms until it is removed, but sends onTimeUpdate only on
                // ticks where the player is playing.
                override fun run() {
                    if (mediaPlayer.isPlaying) {
                        notifyTimeUpdate()
                    }
                    MainHandler.getHandler().postDelayed(this, 200)
                }
            }
        }
        MainHandler.getHandler().postDelayed(progressRunnable!!, 200)
    }

    /**
     * Removes only the pending posts. The runnable is kept for the next schedule.
     */
    private fun cancelProgressUpdate() {
        val runnable = progressRunnable
        if (runnable != null) {
            MainHandler.getHandler().removeCallbacks(runnable)
        }
    }

    /**
     * Each notify method sends the same envelope: method names the event, data is a JSON string,
     * and innerAudioContextId lets the receiver route the message to its context.
     */
    private fun notifyCanplay() {
        val message = JSONObject()
        message.put("method", "onCanplay")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifyPlay() {
        val message = JSONObject()
        message.put("method", "onPlay")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifySeeked() {
        val message = JSONObject()
        message.put("method", "onSeeked")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifyEnded() {
        val message = JSONObject()
        message.put("method", "onEnded")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifyStop() {
        val message = JSONObject()
        message.put("method", "onStop")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifyPause() {
        val message = JSONObject()
        message.put("method", "onPause")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    /**
     * The update carries no position, and its data is the empty JSON object.
     */
    private fun notifyTimeUpdate() {
        val message = JSONObject()
        message.put("method", "onTimeUpdate")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifyWaiting() {
        val message = JSONObject()
        message.put("method", "onWaiting")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    private fun notifySeeking() {
        val message = JSONObject()
        message.put("method", "onSeeking")
        message.put("data", "{}")
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }

    /**
     * Here data is a JSON string holding the code and text, for example
     * {"errCode":10003,"errMsg":"MEDIA_ERROR_IO"}.
     */
    private fun notifyError(errCode: Int, errMsg: String) {
        val message = JSONObject()
        message.put("method", "onError")
        message.put("data",
            JSONObject().put("errCode", errCode).put("errMsg", errMsg).toString())
        message.put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $message")
        activity.notifyServiceSubscribeHandler("onInnerAudio", message.toString(), 0)
    }
}
