/*
 * Tells the page's web view when a video component shows or hides its controls. It publishes an
 * onVideoControlsToggle JSON event on the same custom_event_onVideoEvent channel that the other
 * video listeners use.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.VideoComponent
import com.syvonix.lib.applet.media.video.player.VideoPlayerRef
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class ControlsToggleListener(
        private val pageCore: PageCore
): VideoComponent.VideoControlsListener {
    override fun onControlsToggle(player: VideoPlayerRef, show: Boolean) {
        // The show flag is passed through unchanged as a JSON boolean, together with the id of the
        // player whose controls changed.
        pageCore.publishToPageWebView(
                "custom_event_onVideoEvent",
                JSONObject().put("eventName", "onVideoControlsToggle")
                        .put("videoPlayerId", player.playerId())
                        .put("show", show)
                        .toString()
        )
    }
}
