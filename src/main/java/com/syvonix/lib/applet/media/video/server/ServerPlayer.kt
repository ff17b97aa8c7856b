/*
 * Wraps one Android MediaPlayer behind the IPlayer stub, keeping its own state code beside it and
 * reporting changes through optional callbacks. setSource builds a fresh MediaPlayer, wires its
 * listeners and prepares it asynchronously; onPrepared then moves the state through 2 to 3 and
 * fires the one-shot ready callback. Commands check the state code first, since MediaPlayer throws
 * when called in the wrong state. Surface, looping, mute and rate are stored in fields and applied
 * to each new MediaPlayer. While playing, a main-thread runnable reports progress; destroy
 * releases everything and removes the player from VideoServer.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.webkit.URLUtil
import com.syvonix.lib.applet.media.video.BufferCallback
import com.syvonix.lib.applet.media.video.CompletionCallback
import com.syvonix.lib.applet.media.video.ErrorCallback
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.PlayerCallback
import com.syvonix.lib.applet.media.video.PrepareCallback
import com.syvonix.lib.applet.media.video.ProgressCallback
import com.syvonix.lib.applet.media.video.StateCallback
import com.syvonix.lib.applet.media.video.SurfaceCallback
import com.syvonix.lib.applet.media.video.ToggleCallback
import com.syvonix.lib.applet.media.video.WaitingCallback

/**
 * One player of the video server, playing its source with Android's MediaPlayer. States: 0 idle
 * (no source), 1 preparing, 2 prepared, 3 ready, 4 playing, 5 paused, 6 stopped, 7 ended,
 * 8 error, -1 destroyed. Calls are made on the main thread, where the callbacks come too.
 */
class ServerPlayer(
    private val context: Context,
    private val index: Int,
    private val id: String
) : IPlayer.Stub() {

    /**
     * Bound to the main looper, so progressTask runs on the main thread whichever thread posted
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var state = 0
    private var surface: Surface? = null
    private var looping = false
    private var muted = false
    private var rate = 1f
    private var videoWidth = 0
    private var videoHeight = 0
    private var buffering = false
    private var rendering = false
    private var background = false
    /**
     * Set by setMetadata and returned by getDuration until the MediaPlayer reports a positive
     * duration.
     */
    private var durationHint = 0

    private var stateCallback: StateCallback? = null
    private var progressCallback: ProgressCallback? = null
    private var toggleCallback: ToggleCallback? = null
    private var surfaceCallback: SurfaceCallback? = null
    private var waitingCallback: WaitingCallback? = null
    private var bufferCallback: BufferCallback? = null
    private var completionCallback: CompletionCallback? = null
    private var prepareCallback: PrepareCallback? = null
    private var errorCallback: ErrorCallback? = null
    private var playerCallback: PlayerCallback? = null

    /** Reports the play position four times a second while playing. */
    private val progressTask = object : Runnable {
        override fun run() {
            // The loop ends itself once the state leaves playing, so pause, stop or an error stop
            // the reports without removing the runnable.
            if (state != 4) return
            progressCallback?.onTimeUpdate(this@ServerPlayer, currentPosition, duration)
            handler.postDelayed(this, 250)
        }
    }

    override fun getPlayerId(): String = id

    override fun getPlayerIndex(): Int = index

    override fun getState(): Int = state

    override fun getDuration(): Int {
        // Outside states 2..7 the MediaPlayer has no usable duration; inside them a value of 0 or
        // less, which MediaPlayer gives when no duration is known, also falls back to the hint.
        if (state !in 2..7) return durationHint
        return mediaPlayer?.duration?.takeIf { it > 0 } ?: durationHint
    }

    override fun getCurrentPosition(): Int = if (state in 2..7) mediaPlayer?.currentPosition ?: 0 else 0

    override fun getVideoWidth(): Int = videoWidth

    override fun getVideoHeight(): Int = videoHeight

    override fun isPlaying(): Boolean = state == 4

    /**
     * Unlike isPlaying, this also asks the MediaPlayer, so it can be false while the state code is
     * still 4.
     */
    override fun isPlayingNow(): Boolean = state == 4 && mediaPlayer?.isPlaying == true

    override fun isBuffering(): Boolean = buffering

    override fun isVideoRendering(): Boolean = rendering

    /** Drops the current media and prepares src; a null or empty src leaves the player idle. */
    override fun setSource(src: String?) {
        // The old MediaPlayer is released first, which also stops the progress loop and resets
        // buffering and rendering.
        releaseMediaPlayer()
        if (src.isNullOrEmpty()) {
            setState(0)
            return
        }
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener { onPrepared(it) }
        // The looping flag is read when the event fires, so a setLooping made after setSource
        // counts; when looping, ended is not set.
        player.setOnCompletionListener { if (!looping) setState(7) }
        // The completion callback fires when a seek finishes; the end of playback shows up only as
        // state 7.
        player.setOnSeekCompleteListener { completionCallback?.onCompletion(this) }
        player.setOnBufferingUpdateListener { _, percent -> bufferCallback?.onBufferProgress(this, percent) }
        player.setOnVideoSizeChangedListener { _, width, height ->
            videoWidth = width
            videoHeight = height
        }
        player.setOnInfoListener { _, what, extra -> onInfo(what, extra) }
        player.setOnErrorListener { _, what, extra ->
            setState(8)
            // Returning true tells MediaPlayer the error was handled, so it does not go on to call
            // the completion listener; with no error callback the elvis gives true as well.
            errorCallback?.onError(this, what, extra) ?: true
        }
        try {
            if (URLUtil.isNetworkUrl(src) || src.startsWith("content:")) {
                player.setDataSource(context, Uri.parse(src))
            } else {
                player.setDataSource(src.removePrefix("file://"))
            }
            // A surface set before the source is applied here, so setSurface and setSource may
            // come in either order.
            surface?.let { player.setSurface(it) }
            player.isLooping = looping
            setState(1)
            player.prepareAsync()
        } catch (t: Throwable) {
            t.printStackTrace()
            setState(8)
            errorCallback?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        // Ignores a prepared event from a MediaPlayer that has since been replaced.
        if (player !== mediaPlayer) return
        if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = player.videoWidth
            videoHeight = player.videoHeight
        }
        // State listeners see prepared before ready; volume and rate are applied between the two,
        // because both need a prepared player.
        setState(2)
        applyVolume()
        if (rate != 1f) applyRate()
        prepareCallback?.onPrepared(this)
        setState(3)
        // The callback is cleared before it is called, so it fires at most once even if onReady
        // calls back into this player.
        playerCallback?.let {
            playerCallback = null
            it.onReady()
        }
    }

    private fun onInfo(what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> buffering = true
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> buffering = false
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> setRendering(true)
        }
        return waitingCallback?.onWaiting(this, what, extra) ?: false
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        mediaPlayer?.setSurface(surface)
        // Only a non-null surface is reported; null detaches the MediaPlayer from its surface
        // without a callback.
        if (surface != null) {
            surfaceCallback?.onSurfaceReady(this)
        }
    }

    /** Only the duration is kept: it stands for the media's until the media tells its own. */
    override fun setMetadata(title: String?, poster: String?, seconds: Int) {
        durationHint = seconds
    }

    override fun setLooping(loop: Boolean) {
        looping = loop
        mediaPlayer?.isLooping = loop
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    override fun setPlaybackRate(rate: Float) {
        this.rate = rate
        applyRate()
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        // A mute set before preparing is kept in the field and pushed by onPrepared.
        if (state in 1..7) mediaPlayer?.setVolume(volume, volume)
    }

    private fun applyRate() {
        val player = mediaPlayer ?: return
        // A rate of 0 or less is stored but not applied; before prepared the stored rate waits for
        // onPrepared.
        if (state !in 2..7 || rate <= 0f) return
        try {
            val playing = state == 4
            player.playbackParams = player.playbackParams.setSpeed(rate)
            // Setting a speed starts a paused MediaPlayer; keep it as it was.
            if (!playing && player.isPlaying) player.pause()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /** Plays from ready, paused or ended. */
    override fun start() {
        val player = mediaPlayer ?: return
        // From stopped (6) the source has to be prepared again, so only ready, paused and ended
        // may start.
        if (state !in setOf(3, 5, 7)) return
        player.start()
        setState(4)
        // Removing before posting keeps a single progress loop when start is called twice.
        handler.removeCallbacks(progressTask)
        handler.post(progressTask)
    }

    override fun pause() {
        if (state != 4) return
        mediaPlayer?.pause()
        setState(5)
    }

    /** Stops playing; the source must be loaded again (stopPlayback) before it plays. */
    override fun stop() {
        if (state !in 3..7) return
        mediaPlayer?.stop()
        setRendering(false)
        setState(6)
    }

    override fun seekTo(msec: Int) {
        if (state in 2..7) mediaPlayer?.seekTo(msec)
    }

    /** Drops the media; the player is idle again. */
    override fun stopPlayback() {
        releaseMediaPlayer()
        setState(0)
    }

    override fun requestBackgroundPlayback() {
        background = true
    }

    override fun exitBackground() {
        background = false
    }

    /** Whether the page asked for the player to keep playing in the background. */
    fun isBackground(): Boolean = background

    override fun destroy() {
        releaseMediaPlayer()
        // State -1 is reported before the callbacks are cleared, so a state listener still learns
        // of the destruction.
        setState(-1)
        stateCallback = null
        progressCallback = null
        toggleCallback = null
        surfaceCallback = null
        waitingCallback = null
        bufferCallback = null
        completionCallback = null
        prepareCallback = null
        errorCallback = null
        playerCallback = null
        VideoServer.onDestroyed(this)
    }

    private fun releaseMediaPlayer() {
        handler.removeCallbacks(progressTask)
        mediaPlayer?.apply {
            setOnPreparedListener(null)
            setOnErrorListener(null)
            release()
        }
        mediaPlayer = null
        buffering = false
        setRendering(false)
    }

    private fun setRendering(rendering: Boolean) {
        // Only real changes are reported, so repeated rendering-start events or releases fire the
        // toggle callback once.
        if (this.rendering == rendering) return
        this.rendering = rendering
        toggleCallback?.onToggle(this, rendering)
    }

    private fun setState(state: Int) {
        if (this.state == state) return
        this.state = state
        stateCallback?.onStateChanged(this, state)
    }

    override fun setStateCallback(cb: StateCallback?) {
        stateCallback = cb
    }

    override fun setProgressCallback(cb: ProgressCallback?) {
        progressCallback = cb
    }

    override fun setToggleCallback(cb: ToggleCallback?) {
        toggleCallback = cb
    }

    override fun setSurfaceCallback(cb: SurfaceCallback?) {
        surfaceCallback = cb
    }

    override fun setWaitingCallback(cb: WaitingCallback?) {
        waitingCallback = cb
    }

    override fun setBufferCallback(cb: BufferCallback?) {
        bufferCallback = cb
    }

    override fun setCompletionCallback(cb: CompletionCallback?) {
        completionCallback = cb
    }

    override fun setPrepareCallback(cb: PrepareCallback?) {
        prepareCallback = cb
    }

    override fun setErrorCallback(cb: ErrorCallback?) {
        errorCallback = cb
    }

    /** The callback is told once, when the player is ready, or at once if it already is. */
    override fun setPlayerCallback(cb: PlayerCallback?) {
        // If the player is ready now, the callback fires at once and is not kept; otherwise it
        // replaces any waiting callback.
        if (cb != null && state == 3) {
            playerCallback = null
            cb.onReady()
        } else {
            playerCallback = cb
        }
    }
}
