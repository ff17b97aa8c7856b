/*
 * Turns numeric player state codes into page events and publishes them to the web view. Each
 * recognised state builds a JSON object holding its event name. A shared tail then adds the player
 * id and sends the object, while unrecognised states publish nothing.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayerContext as VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class PlayStateListener(
        private val pageCore: PageCore
) : VideoPlayer.VideoStateListener {
    override fun onStateChanged(player: VideoPlayer, state: Int) {
        // Codes 5 and 6 both map to onVideoPause. Any code outside 2..7 gives null, so the apply
        // block is skipped and no event goes out.
        when (state) {
            2 -> JSONObject().put("eventName", "onVideoPreloadedMetaData")
            // The metadata event also carries the width, height and duration, read from the player
            // at the moment this state arrives.
            3 -> JSONObject().put("eventName", "onVideoLoadedMetaData")
                    .put("width", player.width())
                    .put("height", player.height())
                    .put("duration", player.duration())
            4 -> JSONObject().put("eventName", "onVideoPlay")
            5, 6 -> JSONObject().put("eventName", "onVideoPause")
            7 -> JSONObject().put("eventName", "onVideoEnded")
            else -> null
        }?.apply {
            put("videoPlayerId", player.playerId())
            pageCore.publishToPageWebView("custom_event_onVideoEvent", this.toString())
        }
    }
}
