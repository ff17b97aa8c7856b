/*
 * LabelView is a TextView-backed INativeView that keeps its event channel and the last destroyed
 * id in companion fields, so the test can reach them. The test registers it as "label" and drives
 * show, update, task and hide through page bridge calls. Each answer is compared with the
 * container's pageAnswer encoding, and the view tree under the page core and the script last
 * handed to the page WebView are checked.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's view type, as a host app registers it. */
class LabelView : INativeView {
    /**
     * The channel is kept so that the test can send events from the view; the text is the "text"
     * param, or null when there is none.
     */
    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        channel = eventChannel
        return TextView(context).apply { text = params.params?.get("text") as String? }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        (view as TextView).text = params.params?.get("text") as String?
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        destroyed = nativeViewId
    }

    /**
     * "read" succeeds with the current text; any other name fails with a map naming it, and a null
     * eventName throws.
     */
    override fun onInvokeNativeViewTask(context: Context, invokeNativeViewTaskParams: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        if (invokeNativeViewTaskParams.eventName == "read") callback.onSuccess(mapOf("text" to (nativeView as TextView).text.toString()))
        else callback.onFail(mapOf("name" to invokeNativeViewTaskParams.eventName!!))
    }

    /**
     * These fields are shared by every instance and every test, and nothing resets them.
     */
    companion object {
        var channel: INativeView.EventChannel? = null
        var destroyed: String? = null
    }
}

/** A host-registered native view placed, updated, tasked and hidden by the page's bridge calls. */
@RunWith(RobolectricTestRunner::class)
class NativeViewTest {

    private val c = ApiTestContainer(RuntimeEnvironment.getApplication())
    /**
     * This getter re-reads the current page core on each use.
     */
    private val core get() = c.activity.currentPage!!.currentPageCore!!

    private fun page(event: String, params: String) = c.callFromPage(event, params)

    /**
     * This builds the answer the page would get for result, so it can be compared with what page()
     * returns.
     */
    private fun answer(result: String) = c.pageAnswer(result)

    @Test
    fun registeredViewIsShownUpdatedTaskedAndHidden() {
        FinAppClient.nativeViewManager.registerNativeView("label", LabelView::class.java)
        val style = """"style":{"width":100,"height":40,"top":10,"left":5}"""
        assertEquals(answer("""{"nativeViewId":"n1"}"""),
            page("showNativeView", """{"nativeViewId":"n1","type":"label",$style,"params":{"text":"one"}}"""))
        // The holder carries the nativeViewId as its tag, and the host's view is its first child.
        val holder = core.findViewWithTag<android.view.ViewGroup>("n1")
        assertEquals("one", (holder.getChildAt(0) as TextView).text)

        assertEquals(answer("""{"nativeViewId":"n1"}"""), page("updateNativeView", """{"nativeViewId":"n1","params":{"text":"two"}}"""))
        assertEquals("two", (holder.getChildAt(0) as TextView).text)

        assertEquals(answer("""{"text":"two","errMsg":"invokeNativeViewTask:ok"}"""),
            page("invokeNativeViewTask", """{"nativeViewId":"n1","eventName":"read"}"""))
        assertEquals(answer("""{"name":"zap","errMsg":"invokeNativeViewTask:fail"}"""),
            page("invokeNativeViewTask", """{"nativeViewId":"n1","eventName":"zap"}"""))

        // The same task is called outside the page, and the result is read as an object instead of
        // as an encoded answer.
        assertEquals("two", c.call("invokeNativeViewTask", """{"nativeViewId":"n1","eventName":"read"}""").getString("text"))

        // send pushes the event to the page as an onNativeViewTask script carrying eventName,
        // nativeViewId and detail.
        LabelView.channel!!.send("tap", mapOf("x" to 1))
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onNativeViewTask',{\"eventName\":\"tap\",\"nativeViewId\":\"n1\",\"detail\":{\"x\":1}})",
            shadowOf(core.pageWebView).lastEvaluatedJavascript)

        assertEquals(answer("""{"nativeViewId":"n1"}"""), page("hideNativeView", """{"nativeViewId":"n1"}"""))
        // Hiding destroys the view with its id, and removes the tagged holder from the page.
        assertEquals("n1", LabelView.destroyed)
        assertNull(core.findViewWithTag<View>("n1"))
    }
}
