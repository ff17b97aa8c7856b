package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.PlayerCallback

/**
 * What a page waits for from the video server: its player became ready to play.
 */
abstract class ServerCallback : PlayerCallback.Stub() {
    /**
     * ServerPlayer calls this once, when the player reaches state 3, or at once if it is already
     * there.
     */
    abstract override fun onReady()
}
