package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext
import com.syvonix.lib.applet.media.video.player.VideoPlayerRef
import com.syvonix.lib.applet.model.PlayerOptions

/**
 * The controls over a video: the poster until the video is drawn, and a center play/pause button.
 * A tap on the video shows or hides the controls (when the page wants controls) and tells the
 * listener.
 */
class VideoComponent(context: Context) : FrameLayout(context), VideoPlayerRef.PosterListener,
    VideoPlayerContext.VideoToggleListener, VideoPlayerContext.VideoStateListener {

    interface VideoControlsListener {
        fun onControlsToggle(player: VideoPlayerRef, show: Boolean)
    }

    private val posterView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val playButton = TextView(context).apply {
        text = PLAY
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f)
        gravity = Gravity.CENTER
    }
    private var player: VideoPlayerRef? = null
    private var options: PlayerOptions? = null
    private var listener: VideoControlsListener? = null
    /**
     * Starts true, so the controls show until the first tap on the video.
     */
    private var controlsShown = true
    private var rendering = false
    private var state = 0

    init {
        addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        playButton.setOnClickListener {
            val player = player ?: return@setOnClickListener
            // State 4 means playing, so the button pauses then. From any other state it asks the
            // player to play.
            if (player.getState() == 4) player.pause() else player.play(context)
        }
        setOnClickListener {
            // Only an explicit controls = false stops the toggle. With no options applied yet, a
            // tap still toggles.
            if (options?.controls == false) return@setOnClickListener
            controlsShown = !controlsShown
            refresh()
            // The listener is told only while a player is bound. The controls flag flips either
            // way.
            player?.let { listener?.onControlsToggle(it, controlsShown) }
        }
    }

    fun bind(player: VideoPlayerRef?) {
        this.player = player
    }

    fun setOnControlBarsToggleListener(listener: VideoControlsListener?) {
        this.listener = listener
    }

    fun applyOptions(options: PlayerOptions) {
        this.options = options
        refresh()
    }

    fun refresh() {
        // The poster hides only while the video picture is drawn, so it covers the view again
        // whenever drawing stops.
        posterView.visibility = if (rendering) GONE else VISIBLE
        // The button needs both: controls shown, and showCenterPlayBtn not set to false. An unset
        // value counts as shown.
        val showButton = controlsShown && options?.showCenterPlayBtn != false
        playButton.visibility = if (showButton) VISIBLE else GONE
        playButton.text = if (state == 4) PAUSE else PLAY
    }

    override fun onBitmapReady(bitmap: Bitmap, from: String) {
        posterView.setImageBitmap(bitmap)
    }

    override fun onToggle(player: VideoPlayerContext, show: Boolean) {
        rendering = show
        refresh()
    }

    override fun onStateChanged(player: VideoPlayerContext, state: Int) {
        this.state = state
        refresh()
    }

    companion object {
        private const val PLAY = "\u25B6"
        private const val PAUSE = "\u2759\u2759"
    }
}
