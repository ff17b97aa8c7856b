/*
 * Robolectric tests that drive a RefreshLayout with made-up touch gestures and check when its
 * refresh listener fires, what the header label says, and that the content ends back at rest.
 * setUp builds a fresh activity and a layout with a DefaultRefreshHeader and FrameLayout content.
 * It records each onRefresh flag in refreshes, then measures and lays out the layout before any
 * event is sent. pull sends one down, two moves and one up along a single vertical line. Tests
 * that check the return to rest idle the main looper for one second first.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PullToRefreshTest {

    private lateinit var layout: RefreshLayout
    private lateinit var header: DefaultRefreshHeader
    /**
     * One entry per onRefresh call, in call order, holding its manual flag; JUnit builds a new
     * test instance per test, so each test starts with an empty list.
     */
    private val refreshes = ArrayList<Boolean>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        layout = RefreshLayout(activity)
        header = DefaultRefreshHeader(activity)
        layout.header = header
        layout.content = FrameLayout(activity)
        layout.setOnRefreshListener(object : RefreshLayout.OnRefreshListener {
            override fun onRefresh(manual: Boolean) {
                refreshes.add(manual)
            }
        })
        activity.setContentView(layout)
        // Fixed 1080x1920 exact sizes give the views real dimensions before the first touch; the
        // first test asserts the header height is positive.
        layout.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        layout.layout(0, 0, 1080, 1920)
    }

    private fun pull(distance: Float) {
        val time = SystemClock.uptimeMillis()
        // All four events share the down time; with distance 300 the y runs 100, 250, 400, 400,
        // ten milliseconds apart.
        val events = listOf(
            MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500f, 100f, 0),
            MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 500f, 100f + distance / 2, 0),
            MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 500f, 100f + distance, 0),
            MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 500f, 100f + distance, 0)
        )
        events.forEach { layout.dispatchTouchEvent(it) }
    }

    @Test
    fun pullPastTheHeaderRefreshesUntilStopped() {
        assertTrue(header.getHeaderHeight() > 0)
        // Three header heights is far past the header, so release should start a refresh.
        pull(header.getHeaderHeight() * 3f)

        // Exactly one refresh, flagged true because a gesture started it.
        assertEquals(listOf(true), refreshes)
        assertTrue(layout.isRefreshing())
        assertEquals("Refreshing…", header.textView.text.toString())

        layout.stopRefresh()
        // Lets the one second of queued work after stopRefresh run before the rest state is
        // checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(layout.isRefreshing())
        assertEquals("Pull down to refresh", header.textView.text.toString())
        assertEquals(0f, layout.content!!.translationY)
    }

    @Test
    fun labelAsksForReleaseWhileStillDraggingPastTheHeader() {
        val time = SystemClock.uptimeMillis()
        val distance = header.getHeaderHeight() * 3f
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500f, 100f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 500f, 100f + distance / 2, 0))
        // No ACTION_UP, so the label is read while the finger is still down past the header.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 500f, 100f + distance, 0))

        assertEquals(header.context.getString(com.syvonix.lib.applet.StringRes.releaseToRefresh), header.textView.text.toString())
    }

    @Test
    fun shortPullOrDisabledLayoutDoesNotRefresh() {
        // Half a header height is too short to refresh; after idling the content must be back at
        // 0.
        pull(header.getHeaderHeight() / 2f)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0f, layout.content!!.translationY)

        // The far pull below runs while disabled; the empty list covers both pulls.
        layout.isEnabled = false
        pull(header.getHeaderHeight() * 3f)

        assertTrue(refreshes.isEmpty())
        assertFalse(layout.isRefreshing())
    }

    @Test
    fun refreshStartedFromCodeIsNotManual() {
        layout.setRefreshing(true)
        // The second call, made while already refreshing, is expected to add no further listener
        // call.
        layout.setRefreshing(true)

        // A single entry, false because code and not a gesture started it.
        assertEquals(listOf(false), refreshes)
    }
}
