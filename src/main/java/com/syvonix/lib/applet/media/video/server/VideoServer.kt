package com.syvonix.lib.applet.media.video.server

import android.content.Context
import com.syvonix.lib.applet.media.video.IPlayer

/**
 * Holds the video players of the applet's pages. The applet runs in the process of its pages, so
 * the server lives here too and its players are called directly; it is available once a page's
 * video layer started it.
 */
object VideoServer {

    class State {
        /**
         * Volatile because isAvailable may be read from any thread without the server's lock.
         * start stores appContext before it marks the server available.
         */
        @Volatile
        private var available = false

        fun isAvailable(): Boolean = available

        internal fun setAvailable(available: Boolean) {
            this.available = available
        }
    }

    val state = State()

    private val players = LinkedHashMap<Int, ServerPlayer>()
    /**
     * Only ever grows, so an index is never reused after its player is destroyed.
     */
    private var nextIndex = 0

    fun start(context: Context) {
        appContext = context.applicationContext
        state.setAvailable(true)
    }

    private var appContext: Context? = null

    /**
     * A new player for the component playerId; its index tells it apart from players of other
     * pages that use the same id.
     */
    @Synchronized
    fun createPlayer(playerId: String): IPlayer {
        // Calling createPlayer before start throws instead of making a player without a context.
        val context = appContext ?: throw IllegalStateException("VideoServer is not started")
        val player = ServerPlayer(context, nextIndex++, playerId)
        players[player.playerIndex] = player
        return player
    }

    /**
     * Returns null when the index is unknown, already destroyed, or belongs to a player with
     * another id.
     */
    @Synchronized
    fun findPlayer(index: Int, playerId: String): ServerPlayer? =
        players[index]?.takeIf { it.playerId == playerId }

    @Synchronized
    internal fun onDestroyed(player: ServerPlayer) {
        // Once removed, findPlayer no longer returns this player.
        players.remove(player.playerIndex)
    }
}
