/*
 * Robolectric tests of one inner audio context, id a1, driven through the innerAudio API by method
 * name. Each state change is read as the last JavaScript evaluated in the service WebView. The
 * constructor gives the shadow MediaPlayer a 5000 ms clip at the local path of s.mp3 and collects
 * every player created, so tests can check its state and position.
 */
package com.syvonix.lib.applet.api.camera

import android.media.MediaPlayer
import android.webkit.WebView
import com.syvonix.lib.applet.api.ApiTestContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** An inner audio context driven by name as the service's JS does; its state reaches the service as onInnerAudio. */
@RunWith(RobolectricTestRunner::class)
class InnerAudioApiTest {

    private val c = ApiTestContainer(RuntimeEnvironment.getApplication())
    /**
     * The service WebView is the first child of serviceView; its shadow records evaluated scripts.
     */
    private val service = shadowOf(c.activity.serviceView.getChildAt(0) as WebView)

    private fun audio(method: String, data: String = """{"src":"finfile://usr/s.mp3"}""") =
        c.call("innerAudio", """{"method":"$method","innerAudioContextId":"a1","data":$data}""").getString("errMsg")

    /**
     * Requires an exact match with the latest script only, so a state must be awaited before a
     * later event replaces it.
     */
    private fun awaitState(state: String) = c.waitFor {
        service.lastEvaluatedJavascript == """javascript:ServiceJSBridge.subscribeHandler('onInnerAudio',{"method":"$state","data":"{}","innerAudioContextId":"a1"},0)"""
    }

    /**
     * Filled by the create listener in creation order; players.first() is the one a second create
     * replaces.
     */
    private val players = mutableListOf<MediaPlayer>()

    init {
        val file = File(c.activity.mAppConfig.getUserDataFileAbsolutePath(c.activity, "finfile://usr/s.mp3"))
        // MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay, so prepare completes
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(5000, 0))
        // Every MediaPlayer built while the test runs is added to players.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @Test
    fun contextPlaysPausesStopsAndReplaysItsSource() {
        assertEquals("innerAudio:ok", audio("create"))
        // Creating the context prepares the player and seeks it to its start time, so onSeeked
        // comes first.
        awaitState("onSeeked")
        assertEquals("innerAudio:ok", audio("play"))
        awaitState("onPlay")
        audio("pause")
        awaitState("onPause")
        audio("stop")
        awaitState("onStop")
        audio("play")
        // prepared again: the replay seeks to its start time (0) as it starts
        awaitState("onSeeked")
        // The replay after stop reuses the same player rather than making a new one.
        assertTrue(players.single().isPlaying)
        // A play whose data lacks src answers this message instead of innerAudio:ok.
        assertEquals("src is ", audio("play", """{"loop":true}"""))
        audio("destroy")
        // After destroy the id is gone, so resume answers the bare fail message.
        assertEquals("innerAudio:fail", c.call("innerAudio", """{"method":"resume","innerAudioContextId":"a1"}""").getString("errMsg"))
    }

    @Test
    fun playAfterStopStartsAtTheGivenStartTime() {
        audio("create")
        awaitState("onSeeked")
        audio("play")
        audio("stop")
        audio("play", """{"src":"finfile://usr/s.mp3","startTime":2}""")
        // startTime is in seconds; 2 becomes a position of at least 2000 ms.
        c.waitFor { players.single().currentPosition >= 2000 }
    }

    @Test
    fun creatingAnIdAgainReleasesThePlayerItReplaces() {
        audio("create")
        audio("create")
        // A second create with id a1 must drive the first player to END, which means it was
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state)
    }
}
