/*
 * Forwards a video player's buffering progress to the page's web view as an onVideoProgress event.
 * The event is a JSON string carrying the player id and the buffered value as the player reported
 * it.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayerContext as VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class BufferProgressListener(
        private val pageCore: PageCore
) : VideoPlayer.VideoProgressListener {
    override fun onBufferProgress(player: VideoPlayer, buffered: Int) {
        pageCore.publishToPageWebView(
                "custom_event_onVideoEvent",
                JSONObject().put("eventName", "onVideoProgress")
                        .put("videoPlayerId", player.playerId())
                        .put("buffered", buffered)
                        .toString()
        )
    }
}
