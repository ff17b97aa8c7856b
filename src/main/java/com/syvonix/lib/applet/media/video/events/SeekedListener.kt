/*
 * Notifies the page's web view when a seek finishes, sending an onVideoSeeked event with the
 * player id and the position reached.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayerContext as VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class SeekedListener(
        private val pageCore: PageCore
) : VideoPlayer.VideoSeekListener {
    override fun onSeeked(player: VideoPlayer) {
        // The current position is integer-divided by 1000 before sending, so 2500 becomes 2 and
        // the remainder is dropped.
        pageCore.publishToPageWebView(
                "custom_event_onVideoEvent",
                JSONObject().put("eventName", "onVideoSeeked")
                        .put("videoPlayerId", player.playerId())
                        .put("position", player.currentPosition() / 1000)
                        .toString()
        )
    }
}
