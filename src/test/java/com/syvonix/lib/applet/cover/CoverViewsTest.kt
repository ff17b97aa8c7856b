/*
 * Drives the cover-view bridge events the way the page sends them, through the test container's
 * callFromPage, and checks each answer against pageAnswer. Covers are found in the page core by
 * the tag set from their viewId. Taps, scrolls and image loads are read from the JavaScript the
 * page web view ran, and the animation's effect from the cover's own properties. ScriptsShadow
 * keeps every script, so an event that was not the last one run can still be found.
 */
package com.syvonix.lib.applet.cover

import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.cover.view.CoverImage
import com.syvonix.lib.applet.cover.view.CoverScrollView
import com.syvonix.lib.applet.cover.view.CoverView
import com.syvonix.lib.applet.extensions.getTextLineCount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Cover views as the page's JS places them over its web view (insert/update/remove by name). */
@RunWith(RobolectricTestRunner::class)
class CoverViewsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh container with one page.
     */
    private val c = ApiTestContainer(RuntimeEnvironment.getApplication())
    /**
     * A getter, so it reads the current page core on each access; it throws if no page is current.
     */
    private val core get() = c.activity.currentPage!!.currentPageCore!!

    private fun page(event: String, params: String) = c.callFromPage(event, params)

    private fun answer(result: String) = c.pageAnswer(result)

    @Test
    fun textCoverIsInsertedUpdatedTappedAndRemoved() {
        // Shared position and label fragment; the tests change its content by string replacement.
        val label = """"position":{"left":10,"top":20,"width":100,"height":30},"label":{"content":"Hi","color":"#ff0000","fontSize":14}"""
        assertEquals(answer("""{"errMsg":"insertTextView:ok"}"""), page("insertTextView", """{"viewId":"t1",$label}"""))
        // Covers are looked up by their viewId tag, and the label's text sits in the cover's first
        // child.
        val cover = core.findViewWithTag<CoverView>("t1")
        assertTrue((cover.parent as View).isShown)
        assertEquals("Hi", (cover.getChildAt(0) as TextView).text)

        // The update keeps the same cover view and changes only its label, so the earlier
        // reference sees Bye.
        assertEquals(answer("""{"errMsg":"updateTextView:ok"}"""), page("updateTextView", """{"viewId":"t1",${label.replace("Hi", "Bye")}}"""))
        assertEquals("Bye", (cover.getChildAt(0) as TextView).text)

        // A parentId nests the new cover inside the t1 cover rather than the page's own layer.
        page("insertTextView", """{"viewId":"t2","parentId":"t1",$label}""")
        assertEquals(cover, core.findViewWithTag<View>("t2").parent)

        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a tap, which is reported to the page
        // with the cover's viewId.
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 6f, 0))
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 6f, 0))
        val tap = shadowOf(core.pageWebView).lastEvaluatedJavascript
        assertTrue(tap, tap.startsWith("javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverViewTapEvent',{\"viewId\":\"t1\""))

        // Moves left from 10 to 30 and fades to 0.5 over 10 ms. After one idle second the view has
        // translationX 20 (30 minus 10) and translationY -20, which is minus its original top of
        // 20.
        assertEquals(answer("""{"errMsg":"animateCoverView:ok"}"""),
            page("animateCoverView", """{"viewId":"t1","duration":10,"finalStyle":{"left":30,"opacity":0.5}}"""))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(0.5f, 20f, -20f), listOf(cover.alpha, cover.translationX, cover.translationY))

        // Removal clears the tag, so a second removal of t1 fails, as does an insert whose
        // parentId names no cover.
        assertEquals(answer("""{"errMsg":"removeTextView:ok"}"""), page("removeTextView", """{"viewId":"t1"}"""))
        assertNull(core.findViewWithTag<View>("t1"))
        assertEquals(answer("""{"errMsg":"removeTextView:fail"}"""), page("removeTextView", """{"viewId":"t1"}"""))
        assertEquals(answer("""{"errMsg":"insertTextView:fail"}"""), page("insertTextView", """{"viewId":"t3","parentId":"none"}"""))
    }

    @Test
    fun scrollCoverHoldsChildCoversAndReportsItsScrolling() {
        // The scroll cover is 50 high and its child 300, so there is room to scroll.
        assertEquals(answer("""{"errMsg":"insertScrollView:ok"}"""), page("insertScrollView", """{"viewId":"s1","fixed":true,"position":{"width":100,"height":50}}"""))
        page("insertTextView", """{"viewId":"s1t","parentId":"s1","position":{"width":100,"height":300},"label":{"content":"long","color":"#000000"}}""")
        val scroll = core.findViewWithTag<CoverScrollView>("s1")
        // Children of a scroll cover go into its contentView, not into the scroll view itself.
        assertEquals(scroll.contentView, core.findViewWithTag<View>("s1t").parent)
        scroll.scrollTo(0, 40)
        val t = SystemClock.uptimeMillis()
        // A move event after scrolling reports the current offset, scrollTop 40, with the scroll
        // cover's viewId.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5f, 6f, 0))
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverViewScrollEvent',{\"viewId\":\"s1\",\"scrollTop\":40})",
            shadowOf(core.pageWebView).lastEvaluatedJavascript)
    }

    @Test
    fun aDragIsNoTapWhenTheFrameworkReusesTheEventObject() {
        page("insertTextView", """{"viewId":"t1","position":{"width":100,"height":30},"label":{"content":"Hi","color":"#000000"}}""")
        page("insertScrollView", """{"viewId":"s1","position":{"width":100,"height":50}}""")
        // The same drag runs on a text cover and on a scroll cover, and neither may report a tap.
        // A view that kept the down event would find the reused object holding the up's x of 60,
        // which hides the 55-pixel move.
        listOf<View>(core.findViewWithTag<CoverView>("t1"), core.findViewWithTag<CoverScrollView>("s1")).forEach { view ->
            val t = SystemClock.uptimeMillis()
            // Each event is recycled after dispatch, as the framework does, so the next obtain returns the same object.
            listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f).forEach { (action, x) ->
                MotionEvent.obtain(t, t, action, x, 6f, 0).also { view.dispatchTouchEvent(it) }.recycle()
            }
            // A tap would be the last script run after the up, so only that script is checked.
            val last = shadowOf(core.pageWebView).lastEvaluatedJavascript.orEmpty()
            assertFalse(last, last.contains("onCoverViewTapEvent"))
        }
    }

    @Test
    fun lineCountOfALabelWhoseHeightIsLimitedInPixels() {
        // Three lines split by newlines, in a label whose maxHeight is set in pixels; the count
        // must still be all three.
        val label = TextView(c.activity).apply { text = "one\ntwo\nthree"; maxHeight = 500 }
        assertEquals(3, label.getTextLineCount(300))
    }

    @Test
    @Config(shadows = [ScriptsShadow::class])
    fun imageCoverLoadsTheAppletsFileAndReportsItsSize() {
        // A 4 by 3 pixel PNG made in memory, so the size in the load event can be checked against
        // it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }
        // NO_WRAP keeps line breaks out of the base64 text that goes into the JSON.
        val data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        // Writes the image into the applet's file space, and the image cover's url then names that
        // path.
        c.call("writeFile", """{"filePath":"finfile://usr/p.png","data":"$data","encoding":"base64"}""")
        assertEquals(answer("""{"errMsg":"insertImageView:ok"}"""),
            page("insertImageView", """{"viewId":"i1","fixed":true,"position":{"width":40,"height":30},"url":"finfile://usr/p.png"}"""))
        assertTrue(core.findViewWithTag<View>("i1") is CoverImage)
        // The load event need not be the last script run, so the whole ScriptsShadow list is
        // searched for a report of the PNG's 4 by 3 size.
        assertTrue(ScriptsShadow.scripts.toString(), ScriptsShadow.scripts.contains(
            "javascript:FinChatJSBridge.subscribeHandler('custom_event_onCoverImageViewLoad',{\"viewId\":\"i1\",\"width\":4,\"height\":3})"))
    }
}

/** Keeps every script a web view is given (Robolectric's own shadow keeps only the last). */
@Implements(WebView::class)
class ScriptsShadow : ShadowWebView() {
    /**
     * Records the script, then hands it on to ShadowWebView so lastEvaluatedJavascript keeps
     * working.
     */
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        scripts += script!!
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Shared by every shadowed web view and never cleared here, so it grows across tests;
         * readers search it or count differences instead of comparing it whole.
         */
        val scripts = mutableListOf<String>()
    }
}
