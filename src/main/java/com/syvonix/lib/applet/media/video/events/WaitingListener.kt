/*
 * Turns the player's info callbacks into an onVideoWaiting page event, but only for the info code
 * that marks the start of buffering.
 */
package com.syvonix.lib.applet.media.video.events

import android.media.MediaPlayer
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext as VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class WaitingListener(
        private val pageCore: PageCore
) : VideoPlayer.VideoWaitingListener {
    override fun onWaiting(player: VideoPlayer, what: Int, extra: Int) {
        // Every what other than MEDIA_INFO_BUFFERING_START maps to null and sends nothing, and
        // extra is never read.
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> JSONObject().put("eventName", "onVideoWaiting")
            else -> null
        }?.apply {
            put("videoPlayerId", player.playerId())
            pageCore.publishToPageWebView("custom_event_onVideoEvent", this.toString())
        }
    }
}
