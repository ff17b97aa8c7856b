package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout
import com.google.gson.Gson
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext
import com.syvonix.lib.applet.media.video.player.VideoPlayerRef
import com.syvonix.lib.applet.media.video.server.VideoServer
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.page.PageContainer
import org.json.JSONObject

/**
 * The layer of a page that holds its video player components (insert/update/remove/operate
 * VideoPlayer), each a VideoPlayerView driven by a VideoPlayerRef on a player of the video server.
 */
class VideoPlayerContainer(context: Context) : FrameLayout(context) {

    private lateinit var pageCore: PageContainer
    private lateinit var appConfig: AppConfig
    private val gson = Gson()
    /**
     * Keyed by videoPlayerId. The LinkedHashMap keeps insertion order, so pause() and resume()
     * walk the players in the order they were inserted.
     */
    private val players = LinkedHashMap<String, VideoPlayerRef>()
    private val views = HashMap<String, VideoPlayerView>()
    /**
     * Ids that pause() paused. Only these are played again by resume(), so a player the user
     * paused stays paused.
     */
    private val pausedByPage = HashSet<String>()

    fun init(pageCore: PageContainer, appConfig: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = appConfig
        VideoServer.start(context)
    }

    /**
     * Null or malformed JSON gives null, and each caller answers that with a fail reply.
     */
    private fun parse(params: String?): PlayerOptions? = try {
        gson.fromJson(params, PlayerOptions::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    private fun reply(callbackId: String?, api: String, ok: Boolean, reason: String? = null) {
        // For example, "insertVideoPlayer:ok", or with reason "invalid params",
        // "insertVideoPlayer:fail invalid params".
        val errMsg = if (ok) "$api:ok" else "$api:fail" + (reason?.let { " $it" } ?: "")
        pageCore.invokeCallback(callbackId, JSONObject().put("errMsg", errMsg).toString())
    }

    fun insert(params: String?, callbackId: String?) {
        val options = parse(params)
        if (options == null || options.videoPlayerId.isEmpty()) {
            reply(callbackId, "insertVideoPlayer", false, "invalid params")
            return
        }
        val id = options.videoPlayerId
        // A duplicate id is refused, so the player and view already under it are kept as they are.
        if (players.containsKey(id)) {
            reply(callbackId, "insertVideoPlayer", false, "videoPlayerId $id exists")
            return
        }
        val view = VideoPlayerView(context)
        addView(view, layoutParamsOf(options))
        val player = VideoPlayerRef(context, VideoServer.createPlayer(id))
        players[id] = player
        views[id] = view
        player.setup(pageCore, view, options)
        view.controls.bind(player)
        view.controls.applyOptions(options)
        player.addToggleListener(view.controls)
        player.addStateListener(view.controls)
        // The video's size is known once it is loaded; the view then fits it.
        player.addStateListener(object : VideoPlayerContext.VideoStateListener {
            override fun onStateChanged(player: VideoPlayerContext, state: Int) {
                if (state == 3) view.renderView.attach(player.getVideoWidth(), player.getVideoHeight())
            }
        })
        reply(callbackId, "insertVideoPlayer", true)
    }

    private fun layoutParamsOf(options: PlayerOptions): LayoutParams {
        val position = options.position
        // Position values are in dp. A missing width or height gives 0 pixels, and a missing left
        // or top gives a 0 margin.
        return LayoutParams(
            position?.width?.dpToPixels(context) ?: 0,
            position?.height?.dpToPixels(context) ?: 0
        ).apply {
            leftMargin = position?.left?.dpToPixels(context) ?: 0
            topMargin = position?.top?.dpToPixels(context) ?: 0
        }
    }

    fun update(params: String?, callbackId: String?) {
        val options = parse(params)
        // A params parse failure and an unknown id both get the "no such videoPlayer" reply.
        val player = options?.let { players[it.videoPlayerId] }
        if (player == null) {
            reply(callbackId, "updateVideoPlayer", false, "no such videoPlayer")
            return
        }
        // The ok reply is sent from the callback handed to updateOptions, not when this method
        // returns.
        player.updateOptions(options) {
            reply(callbackId, "updateVideoPlayer", true)
        }
    }

    fun remove(params: String?, callbackId: String?) {
        // JSONObject throws on malformed params. A missing videoPlayerId gives an empty string,
        // which matches no player.
        val id = params?.let { JSONObject(it).optString("videoPlayerId") }
        val player = id?.let { players.remove(it) }
        if (player == null) {
            reply(callbackId, "removeVideoPlayer", false, "no such videoPlayer")
            return
        }
        // Dropping the mark keeps resume() from playing a later player inserted under the same id.
        pausedByPage.remove(id)
        player.release()
        views.remove(id)?.let { removeView(it) }
        reply(callbackId, "removeVideoPlayer", true)
    }

    /** params: videoPlayerId, type (play, pause, seek, stop, sendDanmu, ...) and the type's values. */
    fun operate(params: String?, callbackId: String?) {
        // JSONObject throws on malformed params. An absent or unknown id gets the fail reply.
        val data = params?.let { JSONObject(it) }
        val player = data?.optString("videoPlayerId")?.let { players[it] }
        if (player == null) {
            reply(callbackId, "operateVideoPlayer", false, "no such videoPlayer")
            return
        }
        player.handleAction(data)
        reply(callbackId, "operateVideoPlayer", true)
    }

    /** The page is covered: players that pause when a native page opens are paused. */
    fun pause() {
        players.forEach { (id, player) ->
            player.putFlag("isActivityPaused", true)
            // Only a playing player whose options ask to pause when a native page opens is paused
            // and remembered.
            if (player.isPlaying() && autoPauseIfOpenNative(player.playerOptions)) {
                player.pause()
                pausedByPage.add(id)
            }
        }
    }

    /** The page shows again: the players paused by pause() play on. */
    fun resume() {
        players.forEach { (id, player) ->
            player.putFlag("isActivityPaused", false)
            // remove() both tests and clears the mark, so each pause() is undone at most once.
            if (pausedByPage.remove(id)) {
                player.play(context)
            }
        }
    }
}
