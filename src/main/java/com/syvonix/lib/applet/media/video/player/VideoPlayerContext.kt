/*
 * A page's handle on one video player of the server: getters for its id, index, state, timing and
 * video size, commands for source, surface, playback and background mode, and add/remove pairs for
 * typed event listeners. The short aliases near the end forward to the getX methods, so an
 * implementation only supplies the getters. Every listener callback takes the player as its first
 * argument.
 */
package com.syvonix.lib.applet.media.video.player

import android.view.Surface
import com.syvonix.lib.applet.media.video.PlayerCallback

/**
 * A page's handle on one video player of the video server (see IPlayer for the states), with the
 * listeners that receive the player's events on the main thread.
 */
interface VideoPlayerContext {

    fun getPlayerId(): String

    fun getPlayerIndex(): Int

    fun getState(): Int

    fun getDuration(): Int

    fun getCurrentPosition(): Int

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    fun isPlaying(): Boolean

    fun isPlayingNow(): Boolean

    fun isBuffering(): Boolean

    fun isVideoRendering(): Boolean

    fun setSource(src: String?)

    fun setSurface(surface: Surface?)

    fun updateMetadata(title: String?, poster: String?, seconds: Int)

    fun setLoop(loop: Boolean)

    fun setMuted(muted: Boolean)

    fun setPlaybackRate(rate: Float)

    fun start()

    fun pause()

    fun stopVideo()

    fun seekTo(msec: Int)

    fun stopPlayback()

    fun requestBackgroundPlayback()

    fun exitBackgroundPlayback()

    fun release()

    fun notifyError(message: String?)

    fun setPlayerCallback(cb: PlayerCallback?)

    fun addStateListener(listener: VideoStateListener)

    fun removeStateListener(listener: VideoStateListener)

    fun addProgressListener(listener: VideoTimeUpdateListener)

    fun removeProgressListener(listener: VideoTimeUpdateListener)

    fun addToggleListener(listener: VideoToggleListener)

    fun removeToggleListener(listener: VideoToggleListener)

    fun addInfoListener(listener: VideoWaitingListener)

    fun removeInfoListener(listener: VideoWaitingListener)

    fun addBufferListener(listener: VideoProgressListener)

    fun removeBufferListener(listener: VideoProgressListener)

    fun addCompletionListener(listener: VideoSeekListener)

    fun addErrorListener(listener: VideoErrorListener)

    fun removeErrorListener(listener: VideoErrorListener)

    /**
     * These aliases return exactly what the matching getX method returns, so either spelling can
     * be used and an implementation cannot make them disagree.
     */
    fun playerId(): String = getPlayerId()

    fun width(): Int = getVideoWidth()

    fun height(): Int = getVideoHeight()

    fun duration(): Int = getDuration()

    fun currentPosition(): Int = getCurrentPosition()

    /**
     * Because the player is passed in, one listener object can be registered on several players
     * and still tell their events apart.
     */
    interface VideoStateListener {
        fun onStateChanged(player: VideoPlayerContext, state: Int)
    }

    /** Play position and duration, in milliseconds. */
    interface VideoTimeUpdateListener {
        /**
         * Both values share the millisecond unit, so their ratio is the played fraction directly;
         * for example 15000 against 60000 is a quarter.
         */
        fun onTimeUpdate(player: VideoPlayerContext, currentTime: Int, duration: Int)
    }

    /** Whether the video picture is being drawn. */
    interface VideoToggleListener {
        fun onToggle(player: VideoPlayerContext, show: Boolean)
    }

    interface VideoSurfaceListener {
        fun onSurfaceReady(player: VideoPlayerContext)
    }

    /** The media player's info events (what, extra). */
    interface VideoWaitingListener {
        fun onWaiting(player: VideoPlayerContext, what: Int, extra: Int)
    }

    /** Buffered part of the media, in percent. */
    interface VideoProgressListener {
        fun onBufferProgress(player: VideoPlayerContext, buffered: Int)
    }

    interface VideoSeekListener {
        fun onSeeked(player: VideoPlayerContext)
    }

    interface VideoPrepareListener {
        fun onPrepared(player: VideoPlayerContext)
    }

    interface VideoErrorListener {
        /**
         * what and extra are the player's error codes; message is nullable, so a listener must not
         * rely on readable text being present.
         */
        fun onError(player: VideoPlayerContext, what: Int, extra: Int, message: String?)
    }
}
