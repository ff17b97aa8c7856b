/*
 * Reports video player errors to the page's web view as an onVideoError JSON event carrying the
 * player id and the error message.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayerContext as VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class ErrorListener(
        private val pageCore: PageCore
) : VideoPlayer.VideoErrorListener {
    override fun onError(player: VideoPlayer, what: Int, extra: Int, message: String?) {
        // Only the message reaches the page, because what and extra are never read. When the
        // message is null, JSONObject.put removes the key, so the event then has no errMsg field.
        pageCore.publishToPageWebView(
                "custom_event_onVideoEvent",
                JSONObject().put("eventName", "onVideoError")
                        .put("videoPlayerId", player.playerId())
                        .put("errMsg", message)
                        .toString()
        )
    }
}
