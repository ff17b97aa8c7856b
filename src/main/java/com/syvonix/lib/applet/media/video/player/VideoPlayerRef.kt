/*
 * Wraps one IPlayer so a page can drive it and observe it. The init block registers one callback
 * per player event, and each callback posts a task to the main thread that walks a matching
 * listener list. setup must run first, with options whose videoPlayerId equals this player's id.
 * It stores the page and options, adds page-bound listeners, applies the options and attaches a
 * VideoPlayerView. Later, updateOptions merges changed fields by reflection and reacts to each
 * one. play and applyAutoplay branch on the player's numeric state, and most methods that call
 * IPlayer return early or give a fixed default when VideoServer.state is not available.
 */
package com.syvonix.lib.applet.media.video.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.Surface
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.containsAny
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.extensions.forEachSafe
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.media.camera.closeCompat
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
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.WaitingCallback
import com.syvonix.lib.applet.media.video.events.BufferProgressListener
import com.syvonix.lib.applet.media.video.events.ControlsToggleListener
import com.syvonix.lib.applet.media.video.events.ErrorListener
import com.syvonix.lib.applet.media.video.events.PlayStateListener
import com.syvonix.lib.applet.media.video.events.SeekedListener
import com.syvonix.lib.applet.media.video.events.TimeUpdateListener
import com.syvonix.lib.applet.media.video.events.WaitingListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoErrorListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoPrepareListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoProgressListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoSeekListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoStateListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoSurfaceListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoTimeUpdateListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoToggleListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext.VideoWaitingListener
import com.syvonix.lib.applet.media.video.server.FullScreenManager
import com.syvonix.lib.applet.media.video.server.ServerCallback
import com.syvonix.lib.applet.media.video.server.VideoServer
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.utils.AsyncUtils
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File
import java.lang.reflect.Modifier
import java.util.LinkedList
import org.json.JSONObject

/**
 * Several methods cast context to Activity or BaseActivity, so full-screen calls and frame
 * extraction need an activity context.
 */
class VideoPlayerRef(private val context: Context, val player: IPlayer) : VideoPlayerContext {

    /**
     * Bundle.getBoolean returns false for a key that was never put, so IS_DANMU_ACTIVE, IS_LOCKING
     * and isActivityPaused all read false until set.
     */
    private val flags = Bundle()

    /**
     * Set by setup and cleared by release; play, applyAutoplay, applyInitialOptions and
     * attachVideoPlayer use it with !!, so calling them outside that window throws.
     */
    var pageCore: PageContainer? = null
        private set
    var playerOptions: PlayerOptions? = null
        private set
    /**
     * Last poster bitmap that was delivered, kept so that setPosterListener can hand it at once to
     * a listener attached later; setSource recycles it when a new one arrives.
     */
    private var poster: Bitmap? = null
    /**
     * Tag sent with the bitmap: "poster" when it came from the options' poster image, "frame" when
     * it was taken from the video source.
     */
    private var posterFrom: String = ""
    private var videoPlayer: VideoPlayerView? = null
    private var posterListener: PosterListener? = null

    /**
     * Each list is fed by one IPlayer callback registered in init; addUnique keeps the entries
     * distinct.
     */
    private val stateListeners = LinkedList<VideoStateListener>()
    private val progressListeners = LinkedList<VideoTimeUpdateListener>()
    private val toggleListeners = LinkedList<VideoToggleListener>()
    private val surfaceListeners = LinkedList<VideoSurfaceListener>()
    private val infoListeners = LinkedList<VideoWaitingListener>()
    private val bufferListeners = LinkedList<VideoProgressListener>()
    /**
     * Filled by addCompletionListener and called from the player's completion callback through
     * onSeeked.
     */
    private val completionListeners = LinkedList<VideoSeekListener>()
    private val prepareListeners = LinkedList<VideoPrepareListener>()
    private val errorListeners = LinkedList<VideoErrorListener>()

    interface PosterListener {
        fun onBitmapReady(bitmap: Bitmap, from: String)
    }

    /**
     * Each callback only posts a ListDispatchTask and returns, so listeners run later on the main
     * thread and see the list as it is when the task runs, not when the event fired.
     */
    init {
        player.setStateCallback(object : StateCallback.Stub() {
            override fun onStateChanged(iPlayer: IPlayer?, state: Int) {
                stateListeners.postForEachOnMain {
                    it.onStateChanged(this@VideoPlayerRef, state)
                }
            }
        })

        player.setProgressCallback(object : ProgressCallback.Stub() {
            override fun onTimeUpdate(iPlayer: IPlayer?, position: Int, duration: Int) {
                progressListeners.postForEachOnMain {
                    it.onTimeUpdate(this@VideoPlayerRef, position, duration)
                }
            }
        })

        player.setToggleCallback(object : ToggleCallback.Stub() {
            override fun onToggle(iPlayer: IPlayer?, show: Boolean) {
                toggleListeners.postForEachOnMain {
                    it.onToggle(this@VideoPlayerRef, show)
                }
            }
        })

        player.setSurfaceCallback(object : SurfaceCallback.Stub() {
            override fun onSurfaceReady(iPlayer: IPlayer?) {
                surfaceListeners.postForEachOnMain {
                    it.onSurfaceReady(this@VideoPlayerRef)
                }
            }
        })

        player.setWaitingCallback(object : WaitingCallback.Stub() {
            override fun onWaiting(iPlayer: IPlayer?, what: Int, extra: Int): Boolean {
                infoListeners.postForEachOnMain {
                    it.onWaiting(this@VideoPlayerRef, what, extra)
                }
                // Returns true at once, whether or not any listener is registered.
                return true
            }
        })

        player.setBufferCallback(object : BufferCallback.Stub() {
            override fun onBufferProgress(iPlayer: IPlayer?, percent: Int) {
                bufferListeners.postForEachOnMain {
                    it.onBufferProgress(this@VideoPlayerRef, percent)
                }
            }
        })

        player.setCompletionCallback(object : CompletionCallback.Stub() {
            override fun onCompletion(iPlayer: IPlayer?) {
                completionListeners.postForEachOnMain {
                    it.onSeeked(this@VideoPlayerRef)
                }
            }
        })

        player.setPrepareCallback(object : PrepareCallback.Stub() {
            override fun onPrepared(iPlayer: IPlayer?) {
                prepareListeners.postForEachOnMain {
                    it.onPrepared(this@VideoPlayerRef)
                }
            }
        })

        player.setErrorCallback(object : ErrorCallback.Stub() {
            override fun onError(iPlayer: IPlayer?, what: Int, extra: Int): Boolean {
                errorListeners.postForEachOnMain {
                    // Player errors carry no text, so the message is built from the two codes, for
                    // example what=1, extra=-5 gives "error(what=1, extra=-5)".
                    it.onError(this@VideoPlayerRef, what, extra, "error(what=$what, extra=$extra)")
                }
                return true
            }
        })
    }

    // Copies every non-null field of newOptions that differs into the current options.
    private fun mergeOptions(
        newOptions: PlayerOptions,
        onValueChanged: (String, Any) -> Unit,
        onComplete: ((Int, PlayerOptions) -> Unit)?
    ) {
        // With no options set (before setup or after release) nothing is merged and onComplete is
        // not invoked either, so updateOptions' callback never fires then.
        playerOptions?.apply {
            var changed = 0
            // Only non-final declared fields take part; accessibility is switched on to read and
            // write private fields, then switched off again.
            PlayerOptions::class.java.declaredFields.forEach {
                if (!Modifier.isFinal(it.modifiers)) {
                    it.isAccessible = true
                    val newValue: Any? = it.get(newOptions)
                    val oldValue: Any? = it.get(this)
                    // A null new value means "keep the old one", so a field cannot be reset to
                    // null here; for example old loop=false with new loop=true is written,
                    // dispatched as "loop" and counted, while new loop=null is skipped.
                    if (newValue != null && newValue != oldValue) {
                        it.set(this, newValue)
                        onValueChanged(it.name, newValue)
                        changed++
                    }
                    it.isAccessible = false
                }
            }
            onComplete?.invoke(changed, this)
        }
    }

    /**
     * Null items are ignored, and an item already present by equals is not added twice.
     */
    private fun <T> addUnique(item: T?, list: MutableList<T>) {
        item?.apply {
            if (!list.contains(this)) {
                list.add(this)
            }
        }
    }

    /**
     * Called once for each changed field after the new value has already been written into
     * playerOptions, so branches that read playerOptions see the merged state; names not listed
     * are ignored, and the casts assume each field's declared type.
     */
    private fun dispatchOptionChanged(name: String, newValue: Any?) {
        when (name) {
            "duration" -> Unit
            "objectFit" -> {
                FinAppTrace.d("PlayerContext", "dispatchOptionsValueChanged videoPlayer=$videoPlayer")
                videoPlayer?.renderView?.setObjectFitMode(newValue as String)
            }
            "enableDanmu" -> videoPlayer?.setDanmuEnable(newValue as Boolean)
            "controls" -> videoPlayer?.controls?.refresh()
            "showCenterPlayBtn" -> videoPlayer?.controls?.refresh()
            "src" -> {
                // Stops the current video, then lets applyAutoplay reload from the merged options
                // based on the state the player then reports.
                stopVideo()
                applyAutoplay()
            }
            "loop" -> setLoop(newValue as Boolean)
            "muted" -> setMuted(newValue as Boolean)
            "enablePlayGesture" -> Unit
            "position" -> {
                val position = newValue as Position
                // Only applied when the view's layout params are FrameLayout.LayoutParams; each dp
                // value is converted to pixels, and a missing value becomes 0, so a Position with
                // no width gives width 0.
                val params = videoPlayer?.layoutParams as? FrameLayout.LayoutParams
                params?.apply {
                    width = nullToZero(position.width?.dpToPixels(context)).toInt()
                    height = nullToZero(position.height?.dpToPixels(context)).toInt()
                    leftMargin = nullToZero(position.left?.dpToPixels(context)).toInt()
                    topMargin = nullToZero(position.top?.dpToPixels(context)).toInt()
                }
                videoPlayer?.requestLayout()
            }
            "initialTime" -> {
                // The initial time is only marked to take effect when the state is 0, 1, 2 or 3.
                if (getState().containsAny(arrayOf(0, 1, 2, 3))) {
                    playerOptions?.setInitialTimeWillWork()
                }
            }
            "autoplay" -> {
                if (newValue as Boolean) {
                    play(context)
                }
            }
            "backgroundPoster" -> {
                val bg = newValue.toString()
                playerOptions?.apply {
                    // Title and duration come from the already merged options, so only the poster
                    // part changes here.
                    updateMetadata(title, bg, durationInMillSeconds)
                }
            }
            "enableAutoRotation" -> setAutoRotate(newValue as Boolean)
        }
    }

    /**
     * Runs inside setup before a view is attached; nullable booleans count as false through ==
     * true, and initialTime marks itself only when it is above 0, so null or 0 leave it unmarked.
     */
    private fun applyInitialOptions() {
        val options = playerOptions ?: return

        if ((options.initialTime ?: 0f) > 0) {
            options.setInitialTimeWillWork()
        }
        setLoop(options.loop == true)
        setMuted(options.muted == true)
        setDanmuEnabled(options.enableDanmu == true)
        // The background poster is resolved against the page, which setup has already stored.
        updateMetadata(options.title, options.getBackgroundPoster(pageCore!!), options.durationInMillSeconds)
        setAutoRotate(options.enableAutoRotation == true)
        applyAutoplay()
    }

    /**
     * getPlayerId returns "" when VideoServer.state is not available, so in that case any options
     * with a non-empty id make this throw; pageCore and playerOptions are assigned first because
     * the later steps dereference both with !!.
     */
    fun setup(pageCore: PageContainer, videoPlayer: VideoPlayerView, options: PlayerOptions) {
        if (getPlayerId() != options.videoPlayerId) {
            throw IllegalArgumentException(
                "No my(playerId=${getPlayerId()}) PlayerOptions(playerId=${options.videoPlayerId})"
            )
        }
        this.pageCore = pageCore
        playerOptions = options
        // addStateListener and addProgressListener also call the new listener once, at once, with
        // the current state or position.
        addStateListener(PlayStateListener(pageCore))
        addProgressListener(TimeUpdateListener(pageCore))
        addInfoListener(WaitingListener(pageCore))
        addErrorListener(ErrorListener(pageCore))
        addCompletionListener(SeekedListener(pageCore))
        addBufferListener(BufferProgressListener(pageCore))
        applyInitialOptions()
        attachVideoPlayer(videoPlayer)
    }

    /**
     * Unhooks the previous view's detach, poster and toggle listeners before hooking the new one;
     * videoPlayer is assigned only at the end, so code run during attachment still sees the old
     * view.
     */
    fun attachVideoPlayer(player: VideoPlayerView) {
        videoPlayer?.apply {
            detach()
            this@VideoPlayerRef.setPosterListener(null)
            controls.setOnControlBarsToggleListener(null)
        }
        player.attach(getPlayerIndex(), getPlayerId())
        // A surface callback is installed only when the player is not already rendering; the view
        // then hands each surface it creates to setSurface.
        if (!isVideoRendering()) {
            player.setSurfaceCallback { setSurface(it) }
        }
        player.controls.apply {
            setOnControlBarsToggleListener(ControlsToggleListener(pageCore!!))
            // setPosterListener delivers any cached poster to the new controls right away.
            this@VideoPlayerRef.setPosterListener(this)
        }
        player.renderView.apply {
            attach(this@VideoPlayerRef.getVideoWidth(), this@VideoPlayerRef.getVideoHeight())
            setObjectFitMode(playerOptions!!.fitMode)
        }
        // The danmu setting comes from flags, so a value set before any view existed still reaches
        // this view.
        player.setDanmuEnable(isDanmuActive())

        videoPlayer = player
    }

    /**
     * After merging, the merged options go to the current controls and then the caller's
     * onComplete runs; with no current options neither step happens.
     */
    fun updateOptions(options: PlayerOptions, onComplete: () -> Unit) {
        mergeOptions(
            options,
            onValueChanged = { name, newValue -> dispatchOptionChanged(name, newValue) },
            onComplete = { _, options -> videoPlayer?.controls?.applyOptions(options); onComplete() })
    }

    /**
     * Every method with this guard does nothing while VideoServer.state is not available; getters
     * then return fixed values: position 1, duration and size 0, state and index -1, id "" and
     * false for the boolean queries.
     */
    override fun removeStateListener(listener: VideoStateListener) {
        if (!VideoServer.state.isAvailable()) return
        removeUnique(listener, stateListeners)
    }

    override fun getCurrentPosition(): Int {
        if (!VideoServer.state.isAvailable()) return 1
        return player.getCurrentPosition()
    }

    override fun setLoop(loop: Boolean) {
        if (!VideoServer.state.isAvailable()) return
        player.setLooping(loop)
    }

    override fun pause() {
        if (!VideoServer.state.isAvailable()) return
        player.pause()
    }

    override fun isPlaying(): Boolean {
        if (!VideoServer.state.isAvailable()) return false
        return player.isPlaying()
    }

    /**
     * Stored in flags as well as pushed to the view, so attachVideoPlayer can reapply it to a view
     * attached later.
     */
    fun setDanmuEnabled(enabled: Boolean) {
        flags.putBoolean("IS_DANMU_ACTIVE", enabled)
        videoPlayer?.setDanmuEnable(enabled)
    }

    override fun start() {
        if (!VideoServer.state.isAvailable()) return
        player.start()
    }

    override fun setMuted(muted: Boolean) {
        if (!VideoServer.state.isAvailable()) return
        player.setMuted(muted)
    }

    override fun stopPlayback() {
        if (!VideoServer.state.isAvailable()) return
        player.stopPlayback()
    }

    override fun removeBufferListener(listener: VideoProgressListener) {
        if (!VideoServer.state.isAvailable()) return
        removeUnique(listener, bufferListeners)
    }

    override fun removeProgressListener(listener: VideoTimeUpdateListener) {
        if (!VideoServer.state.isAvailable()) return
        removeUnique(listener, progressListeners)
    }

    override fun removeInfoListener(listener: VideoWaitingListener) {
        if (!VideoServer.state.isAvailable()) return
        removeUnique(listener, infoListeners)
    }

    /**
     * Branches on the numeric state and, after any asynchronous step, calls play again so the next
     * state decides; for example state 0 loads the source, sets it and then re-enters with
     * whatever state setSource leaves. State 1 waits for onReady before re-entering, state 6 stops
     * playback first, and unlisted states do nothing.
     */
    fun play(context: Context) {
        if (!VideoServer.state.isAvailable()) return
        val options = playerOptions ?: return
        when (getState()) {
            0 -> options.getSource(pageCore!!) { source ->
                setSource(source)
                play(context)
            }
            1 -> setPlayerCallback(object : ServerCallback() {
                override fun onReady() {
                    play(context)
                }
            })
            3 -> {
                // Seeks to the configured initial time, if the options provide one, before start
                // is called.
                options.getInitialTimeInMillSeconds {
                    seekTo(it)
                    true
                }
                start()
            }
            5 -> start()
            6 -> {
                stopPlayback()
                play(context)
            }
            7 -> start()
            -1, 8 -> options.getSource(pageCore!!) { source ->
                setSource(source)
                play(context)
            }
            else -> Unit
        }
    }

    /**
     * The new listener is told the current rendering status right away, on the caller's thread,
     * unlike later toggles, which arrive through the main handler.
     */
    override fun addToggleListener(listener: VideoToggleListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, toggleListeners)
        listener.onToggle(this, isVideoRendering())
    }

    override fun addCompletionListener(listener: VideoSeekListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, completionListeners)
    }

    override fun addBufferListener(listener: VideoProgressListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, bufferListeners)
    }

    override fun stopVideo() {
        if (!VideoServer.state.isAvailable()) return
        player.stop()
    }

    override fun setPlayerCallback(cb: PlayerCallback?) {
        if (!VideoServer.state.isAvailable()) return
        player.setPlayerCallback(cb)
    }

    /**
     * Reaches only the view attached at the time of the call; with no view attached the callback
     * is dropped.
     */
    fun setFrameCallback(cb: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        videoPlayer?.setFrameCallback(cb)
    }

    override fun addErrorListener(listener: VideoErrorListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, errorListeners)
    }

    fun putFlag(flag: String?, value: Boolean) {
        flags.putBoolean(flag, value)
    }

    /**
     * Passing null clears the listener; a non-null listener gets the cached poster at once if one
     * exists.
     */
    fun setPosterListener(listener: PosterListener?) {
        posterListener = listener
        if (poster != null) {
            listener?.onBitmapReady(poster!!, posterFrom)
        }
    }

    /**
     * A non-empty options poster wins: it is loaded through ImageLoader, and the return leaves
     * loadPoster so no frame is extracted, even when pageCore is null and nothing loads. Otherwise
     * a non-null source has its first frame extracted on a background task, and with neither one
     * nothing happens.
     */
    private fun loadPoster(source: String?, callback: (Bitmap, String) -> Unit) {
        playerOptions?.apply {
            if (!poster.isNullOrEmpty()) {
                pageCore?.apply {
                    ImageLoader.get(context).load(
                            getPoster(this),
                            PosterLoadCallback(callback)
                    )
                }
                return
            }
        }
        source?.apply {
            val task = AsyncUtils.supply(FrameExtractor(this))
            task.onSuccess(FrameResultCallback(callback))
            task.onError(StackTracePrinter)
            // The cast requires that context be a BaseActivity.
            task.bindActivity(context as BaseActivity)
            task.start()
        }
    }

    override fun getDuration(): Int {
        if (!VideoServer.state.isAvailable()) return 0
        return player.getDuration()
    }

    override fun getPlayerId(): String {
        if (!VideoServer.state.isAvailable()) return ""
        return player.playerId
    }

    override fun setPlaybackRate(rate: Float) {
        if (!VideoServer.state.isAvailable()) return
        player.setPlaybackRate(rate)
    }

    override fun getPlayerIndex(): Int {
        if (!VideoServer.state.isAvailable()) return -1
        return player.getPlayerIndex()
    }

    override fun getVideoWidth(): Int {
        if (!VideoServer.state.isAvailable()) return 0
        return player.getVideoWidth()
    }

    override fun getState(): Int {
        if (!VideoServer.state.isAvailable()) return -1
        return player.getState()
    }

    /**
     * A direction of -1 is forwarded as is when no direction is given.
     */
    fun requestFullScreen(direction: Int = -1) {
        FullScreenManager.instance.enterFullScreen(
                context as Activity,
                getPlayerIndex(),
                getPlayerId(),
                direction
        )
    }

    override fun removeErrorListener(listener: VideoErrorListener) {
        if (!VideoServer.state.isAvailable()) return
        removeUnique(listener, errorListeners)
    }

    /**
     * getString throws a JSONException when "type" is missing, and unknown types are ignored.
     */
    fun handleAction(actionData: JSONObject) {
        when (actionData.getString("type")) {
            "requestBackgroundPlayback" -> player.requestBackgroundPlayback()
            "exitFullScreen" -> exitFullScreen()
            "sendDanmu" -> {
                val text = actionData.getString("text")
                val color = actionData.getString("color")
                videoPlayer?.sendDanmu(text, color)
            }
            "play" -> play(context)
            "seek" -> {
                if (getState() in 3..7) {
                    // Position arrives in seconds and is multiplied by 1000, so {"position": 5}
                    // seeks to 5000 ms; this only happens while the state is between 3 and 7.
                    player.seekTo(actionData.getInt("position") * 1000)
                }
            }
            "stop" -> {
                if (getState() != -1) {
                    stopVideo()
                }
            }
            "exitBackgroundPlayback" -> exitBackgroundPlayback()
            "pause" -> {
                // Pause is only sent when the state is 4.
                if (getState() == 4) {
                    pause()
                }
            }
            "requestFullScreen" -> requestFullScreen(actionData.optInt("direction", -1))
            "playbackRate" -> setPlaybackRate(actionData.getDouble("rate").toFloat())
        }
    }

    fun isDanmuActive(): Boolean = flags.getBoolean("IS_DANMU_ACTIVE")

    private fun setAutoRotate(enable: Boolean) {
        // Auto rotation is currently not applied.
    }

    override fun isPlayingNow(): Boolean {
        if (!VideoServer.state.isAvailable()) return false
        return player.isPlayingNow()
    }

    override fun setSurface(surface: Surface?) {
        if (!VideoServer.state.isAvailable()) return
        player.setSurface(surface)
    }

    override fun isVideoRendering(): Boolean {
        if (!VideoServer.state.isAvailable()) return false
        return player.isVideoRendering()
    }

    /**
     * The new listener gets the current position and duration right away, on the caller's thread.
     */
    override fun addProgressListener(listener: VideoTimeUpdateListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, progressListeners)
        listener.onTimeUpdate(this, getCurrentPosition(), getDuration())
    }

    fun isFloatingWindow(): Boolean {
        return FullScreenManager.instance.isFloating(getPlayerIndex(), getPlayerId())
    }

    override fun removeToggleListener(listener: VideoToggleListener) {
        if (!VideoServer.state.isAvailable()) return
        removeUnique(listener, toggleListeners)
    }

    /**
     * Returns early in state 2. In state 0 it loads and sets the source, then starts on onReady if
     * autoplay is set. In states 5 and 7 it only starts when autoplay is set, in state 3 it seeks
     * to the initial time and starts, and in state 6 it stops and runs again.
     */
    fun applyAutoplay() {
        if (!VideoServer.state.isAvailable()) return
        if (getState() == 2) return
        val options = playerOptions ?: return
        val autoplay = options.autoplay == true
        // autoplay is captured when applyAutoplay is called, so an options change that arrives
        // before onReady does not alter this decision.
        val startIfAutoplay = {
            if (autoplay) {
                options.getInitialTimeInMillSeconds {
                    seekTo(it)
                    true
                }
                start()
            }
        }

        if (getState() == 0) {
            options.getSource(pageCore!!) {
                setSource(it)

                setPlayerCallback(object : ServerCallback() {
                    override fun onReady() {
                        // Skips the automatic start when the isActivityPaused flag has been set
                        // and autoPauseIfOpenNative approves for the options that are current at
                        // ready time.
                        if (getFlag("isActivityPaused") && autoPauseIfOpenNative(playerOptions)) {
                            return
                        }
                        startIfAutoplay()
                    }
                })
            }
        } else if (getState().containsAny(arrayOf(5, 7))) {
            if (autoplay) {
                start()
            }
        } else if (getState() == 3) {
            startIfAutoplay()
        } else if (getState() == 6) {
            stopPlayback()
            applyAutoplay()
        }
    }

    fun getFlag(flag: String?): Boolean {
        return flags.getBoolean(flag)
    }

    override fun getVideoHeight(): Int {
        if (!VideoServer.state.isAvailable()) return 0
        return player.getVideoHeight()
    }

    /**
     * Clearing the lists empties the lists that already posted ListDispatchTasks hold, so tasks
     * still queued call nobody. Afterwards pageCore and playerOptions are null, so setup is needed
     * again before play or attachVideoPlayer.
     */
    override fun release() {
        if (!VideoServer.state.isAvailable()) return
        videoPlayer?.detach()

        stateListeners.clear()
        progressListeners.clear()
        toggleListeners.clear()
        surfaceListeners.clear()
        infoListeners.clear()
        completionListeners.clear()
        bufferListeners.clear()
        prepareListeners.clear()
        errorListeners.clear()

        pageCore = null
        playerOptions = null
        videoPlayer = null
        poster = null

        player.destroy()
    }

    override fun updateMetadata(title: String?, poster: String?, seconds: Int) {
        if (!VideoServer.state.isAvailable()) return
        player.setMetadata(title, poster, seconds)
    }

    override fun seekTo(msec: Int) {
        if (!VideoServer.state.isAvailable()) return
        player.seekTo(msec)
    }

    fun exitFullScreen() {
        FullScreenManager.instance.exitFullScreen(context as Activity)
    }

    override fun isBuffering(): Boolean {
        if (!VideoServer.state.isAvailable()) return false
        return player.isBuffering()
    }

    override fun setSource(src: String?) {
        if (!VideoServer.state.isAvailable()) return
        player.setSource(src)

        // The previous poster is recycled before the new bitmap reaches the listener and is
        // cached, so only one poster bitmap is held at a time.
        loadPoster(src) { bitmap, from ->
            poster?.recycle()
            poster = null

            posterListener?.onBitmapReady(bitmap, from)
            poster = bitmap
            posterFrom = from
        }
    }

    override fun requestBackgroundPlayback() {
        if (!VideoServer.state.isAvailable()) return
        player.requestBackgroundPlayback()
    }

    override fun exitBackgroundPlayback() {
        if (!VideoServer.state.isAvailable()) return
        player.exitBackground()
    }

    override fun addInfoListener(listener: VideoWaitingListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, infoListeners)
    }

    /**
     * Unlike the other event paths this is not guarded by VideoServer.state; it reports -1 for
     * both codes, and a null message becomes "".
     */
    override fun notifyError(message: String?) {
        errorListeners.postForEachOnMain {
            it.onError(this, -1, -1, message.orEmpty())
        }
    }

    /**
     * Stored only in flags; isLocked reads it back as false until it is set.
     */
    fun setLocked(locking: Boolean) {
        flags.putBoolean("IS_LOCKING", locking)
    }

    fun isLocked(): Boolean {
        return flags.getBoolean("IS_LOCKING")
    }

    override fun addStateListener(listener: VideoStateListener) {
        if (!VideoServer.state.isAvailable()) return
        addUnique(listener, stateListeners)
        listener.onStateChanged(this, getState())
    }

    private fun <T> removeUnique(item: T?, list: MutableList<T>) {
        if (null != item) {
            if (list.contains(item)) {
                list.remove(item)
            }
        }
    }

    /**
     * Posts one task per event; the task keeps the list itself, not a copy of it.
     */
    private fun <T> MutableList<T>.postForEachOnMain(action: (T) -> Unit) {
        MainHandler.get().post(ListDispatchTask(this, action))
    }

    class ListDispatchTask<T>(
            private val list: MutableList<T>,
            private val call: (T) -> Unit
    ) : Runnable {
        override fun run() {
            // Iterates with forEachSafe over the list as it stands when the task runs on the main
            // thread.
            list.forEachSafe { call(it) }
        }
    }

    /**
     * Error handler for the frame-extraction task; it prints the stack trace and nothing more.
     */
    object StackTracePrinter : Function1<Throwable, Unit> {
        override fun invoke(error: Throwable) {
            error.printStackTrace()
        }
    }

    /**
     * Runs on the background task set up in loadPoster and returns the frame at time 0.
     */
    class FrameExtractor(private val source: String) : Function0<Bitmap> {
        override fun invoke(): Bitmap {
            val retriever = MediaMetadataRetriever()
            // Strings that match Patterns.WEB_URL go through the overload that takes request
            // headers, here an empty map; anything else is treated as a path.
            if (Patterns.WEB_URL.matcher(source).matches()) {
                retriever.setDataSource(source, emptyMap())
            } else {
                retriever.setDataSource(source)
            }
            val bitmap = retriever.getFrameAtTime(0L)
            retriever.closeCompat()
            return bitmap
        }
    }

    /**
     * Tags extracted frames with "frame" so PosterListener can tell them from poster images.
     */
    class FrameResultCallback(private val callback: (Bitmap, String) -> Unit) : Function1<Bitmap, Unit> {
        override fun invoke(bitmap: Bitmap) {
            callback(bitmap, "frame")
        }
    }

    /**
     * Success is posted to the main handler, so the setSource callback that recycles and caches
     * bitmaps runs on the main thread.
     */
    class PosterLoadCallback(private val callback: (Bitmap, String) -> Unit) : BitmapCallback {

        override fun onLoadSuccess(r: Bitmap) {
            MainHandler.get().post(PosterPostTask(callback, r))
        }

        override fun onLoadFailure() {

        }

        class PosterPostTask(
                private val callback: (Bitmap, String) -> Unit,
                private val bitmap: Bitmap
        ) : Runnable {
            override fun run() {
                // Tags loaded poster images with "poster".
                callback(bitmap, "poster")
            }
        }
    }
}
