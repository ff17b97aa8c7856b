/*
 * Sends playback time to the page's web view as an onVideoTimeUpdate event, one for each
 * time-update callback from the player.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayerContext as VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class TimeUpdateListener(
        private val pageCore: PageCore
) : VideoPlayer.VideoTimeUpdateListener {
    override fun onTimeUpdate(player: VideoPlayer, currentTime: Int, duration: Int) {
        // Both times are integer-divided by 1000 before sending, so a currentTime of 61999 and a
        // duration of 120500 become 61 and 120.
        pageCore.publishToPageWebView(
                "custom_event_onVideoEvent",
                JSONObject().put("eventName", "onVideoTimeUpdate")
                        .put("duration", duration / 1000)
                        .put("currentTime", currentTime / 1000)
                        .put("videoPlayerId", player.playerId())
                        .toString()
        )
    }
}
