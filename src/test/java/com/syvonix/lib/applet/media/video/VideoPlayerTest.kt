/*
 * Drives a page's video component through the page's JS handler under Robolectric and checks the
 * bridge scripts the page WebView is handed. Each player test first inserts player v1 with the
 * shadow media player told the file lasts 8000 ms, and waits on the main looper until the metadata
 * event reaches the page. Later steps operate the player and wait for the matching event script.
 * One test reads the container's player map by reflection to add a listener; another feeds raw
 * angles to an OrientationListener.
 */
package com.syvonix.lib.applet.media.video

import android.os.Looper
import android.view.OrientationEventListener
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.media.video.events.OrientationListener
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext
import com.syvonix.lib.applet.media.video.player.VideoPlayerRef
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** A page's video component: inserted and operated by the page's JS, played by the video server's player in the same process. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {

    /**
     * A new test instance, and so a new container, is built for each test; page is the activity's
     * current page core, and pageJs is the shadow of its WebView whose last evaluated script
     * awaitPage polls.
     */
    private val c = ApiTestContainer(RuntimeEnvironment.getApplication())
    private val page = c.activity.currentPage!!.currentPageCore!!
    private val pageJs = shadowOf(page.pageWebView)

    /**
     * The id is the callback id the page's answer carries; for example "10" comes back as
     * invokeCallbackHandler(10,...).
     */
    private fun js(event: String, params: String, id: String) = page.pageWebView.jsHandler.invoke(event, params, id)

    /**
     * Distinct scripts in the order the page got them, kept so that a timeout can list them.
     */
    private val seen = mutableListOf<String?>()

    /** Runs the main looper one task at a time until the page's JS was handed [text]. */
    private fun awaitPage(text: String) {
        val looper = shadowOf(Looper.getMainLooper())
        // There are at most 1000 rounds, and an idle round sleeps 10 ms so that work on other
        // threads can post tasks; the wait gives up after roughly 10 s of idling.
        repeat(1000) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            // A script is added only when it differs from the last one, so repeated polls of the
            // same script are not recorded twice.
            pageJs.lastEvaluatedJavascript.let { if (seen.lastOrNull() != it) seen += it }
            if (seen.lastOrNull() == text) return
        }
        throw AssertionError("$text not among $seen")
    }

    /**
     * This matches only an event whose payload is exactly eventName and videoPlayerId for v1, with
     * no extra fields.
     */
    private fun awaitEvent(name: String) =
        awaitPage("""javascript:FinChatJSBridge.subscribeHandler('custom_event_onVideoEvent',{"eventName":"$name","videoPlayerId":"v1"})""")

    /** Inserts player v1 of an 8-second video, until the page has its metadata. */
    private fun insertPlayer() {
        // The finfile path is resolved to the absolute file the player opens, so that the media
        // info registered next is keyed by the same data source; MediaInfo(8000, 0) is an 8000 ms
        // duration with no preparation delay.
        val path = c.activity.mAppConfig.getUserDataFileAbsolutePath(c.activity, "finfile://usr/v.mp4")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(8000, 0))
        js("insertVideoPlayer", """{"videoPlayerId":"v1","src":"finfile://usr/v.mp4","position":{"left":0,"top":0,"width":160,"height":90}}""", "7")
        // The 8000 duration echoes the registered media info.
        awaitPage("""javascript:FinChatJSBridge.subscribeHandler('custom_event_onVideoEvent',{"eventName":"onVideoLoadedMetaData","width":0,"height":0,"duration":8000,"videoPlayerId":"v1"})""")
    }

    @Test
    fun insertedPlayerPlaysPausesAndReportsToThePage() {
        insertPlayer()
        js("operateVideoPlayer", """{"videoPlayerId":"v1","type":"play"}""", "8")
        awaitEvent("onVideoPlay")
        js("operateVideoPlayer", """{"videoPlayerId":"v1","type":"pause"}""", "9")
        awaitEvent("onVideoPause")

        // v2 was never inserted, so the failure comes back on callback id 10 instead of as a video
        // event.
        js("operateVideoPlayer", """{"videoPlayerId":"v2","type":"play"}""", "10")
        awaitPage("""javascript:FinChatJSBridge.invokeCallbackHandler(10,{"errMsg":"operateVideoPlayer:fail no such videoPlayer"})""")
    }

    @Test
    fun aProgressListenerAddedToALoadedVideoGetsItsPositionThenItsDuration() {
        insertPlayer()
        // Private fields are read by name, so renaming videoPlayerContainer or players breaks this
        // test.
        val container = ReflectionHelpers.getField<VideoPlayerContainer>(page, "videoPlayerContainer")
        val player = ReflectionHelpers.getField<Map<String, VideoPlayerRef>>(container, "players").getValue("v1")
        var got = ""
        player.addProgressListener(object : VideoPlayerContext.VideoTimeUpdateListener {
            override fun onTimeUpdate(player: VideoPlayerContext, currentTime: Int, duration: Int) { got = "$currentTime of $duration" }
        })
        // got is read without running the looper, so the listener must be called while it is being
        // added, with position 0 and duration 8000.
        assertEquals("0 of 8000", got)
    }

    @Test
    fun aDeviceLyingFlatReportsNoRotation() {
        val rotations = mutableListOf<Int>()
        // Angles 10 and 20 both map to rotation 0, and only one 0 is expected, so the unknown
        // reading between them neither reports anything nor makes the second 0 count as a change.
        object : OrientationListener(c.activity) {
            override fun onRotationChanged(rotation: Int) { rotations += rotation }
        }.apply { listOf(10, OrientationEventListener.ORIENTATION_UNKNOWN, 20).forEach { onOrientationChanged(it) } }
        assertEquals(listOf(0), rotations)
    }
}
