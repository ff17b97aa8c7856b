/*
 * Drives the page's native input, text area and keyboard accessory through the page web view's
 * bridge and the container's API calls. The events sent back are read from the JavaScript the page
 * web view last ran. Each page call uses callback id 7, so answers appear as
 * invokeCallbackHandler(7, ...). The single EditText in the page core's view tree is the field
 * under test.
 */
package com.syvonix.lib.applet.input

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.cover.ScriptsShadow
import com.syvonix.lib.applet.page.PageContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's native input, text area and keyboard accessory, driven by the page's and service's bridge calls. */
@RunWith(RobolectricTestRunner::class)
class KeyboardInputTest {

    private val c = ApiTestContainer(RuntimeEnvironment.getApplication())
    private val core get() = c.activity.currentPage!!.currentPageCore!!
    /**
     * Shared style and input settings; the cursor's -1 is the only -1 in common, which one test
     * replaces to set a cursor of 5.
     */
    private val style = """"style":{"width":200,"height":30,"left":0,"top":50,"marginBottom":0,"color":"#000000","backgroundColor":"#ffffff","fontSize":14}"""
    private val common = """"placeholder":"name","placeholderStyle":{"color":"#999999","fontSize":12},"cursor":-1,"adjustPosition":true,"holdKeyboard":false"""

    /**
     * Gives the last script the page web view ran after the call, which is either the call's
     * answer or an event it caused.
     */
    private fun page(event: String, params: String): String {
        core.pageWebView.jsHandler.invoke(event, params, "7")
        c.waitFor { true }
        return lastJs()
    }

    private fun lastJs(): String = shadowOf(core.pageWebView).lastEvaluatedJavascript

    /**
     * single() fails unless the view tree holds exactly one EditText, so a second field left
     * behind also fails the test.
     */
    private fun editText(): EditText = views(core).filterIsInstance<EditText>().single()

    @Test
    fun inputShowsTypedValueReachesThePageAndUpdateInputChangesIt() {
        // Showing the field answers with the onKeyboardShow event for inputId 5, with a height of
        // 0.
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onKeyboardShow',{\"inputId\":5,\"height\":0})",
            page("showKeyboard", """{"inputId":5,"type":"text","maxLength":10,"password":false,"defaultValue":"ab","confirmType":"done","confirmHold":false,$common,$style}"""))
        val input = editText()
        assertEquals("ab", input.text.toString())
        assertTrue(input.isShown && input.hasFocus())

        // Typing c after ab sends the whole value abc, with the cursor at its end, 3.
        input.text.append("c")
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_setKeyboardValue',{\"inputId\":5,\"value\":\"abc\",\"cursor\":3})", lastJs())

        // updateInput sets xyz with cursor 1, so the selection is empty at 1: start and end are
        // both 1.
        assertEquals("updateInput:ok", c.call("updateInput", """{"webviewId":0,"inputId":5,"value":"xyz","cursor":1}""").getString("errMsg"))
        assertEquals("xyz", input.text.toString())
        val range = c.call("getSelectedTextRange")
        assertEquals(1, range.getInt("start"))
        assertEquals(1, range.getInt("end"))

        // The done action reports the value and cursor that updateInput set.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onKeyboardConfirm',{\"inputId\":5,\"value\":\"xyz\",\"cursor\":1})", lastJs())
        assertEquals("hideKeyboard:ok", c.call("hideKeyboard").getString("errMsg"))
    }

    @Test
    fun textAreaShowsAndTakesUpdates() {
        page("textarea_showKeyboard", """{"inputId":9,"maxLength":-1,"defaultValue":"","selectionStart":-1,"selectionEnd":-1,"autoHeight":false,$common,$style}""")
        val area = editText()
        assertTrue(area.isShown && area.hasFocus())
        area.text.append("hi")
        c.waitFor { true }
        // After typing, only the inputId part of the last script is checked.
        assertTrue(lastJs(), lastJs().contains("{\"inputId\":9,"))

        // textarea_updateInput answers with the inputId alone.
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(7,{\"inputId\":9})", page("textarea_updateInput", """{"inputId":9,"value":"new"}"""))
        assertEquals("new", area.text.toString())
    }

    @Test
    fun aDefaultValueLongerThanMaxLengthIsCutBeforeTheCursorIsPlaced() {
        // maxLength 3 with defaultValue abcdef and a cursor of 5: the text is cut to abc before
        // the cursor is placed, although the cursor lies past the cut text's end of 3.
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_onKeyboardShow',{\"inputId\":5,\"height\":0})",
            page("showKeyboard", """{"inputId":5,"type":"text","maxLength":3,"password":false,"defaultValue":"abcdef","selectionStart":-1,"selectionEnd":-1,"confirmType":"done","confirmHold":false,${common.replace("-1", "5")},$style}"""))
        assertEquals("abc", editText().text.toString())
    }

    @Test
    @Config(shadows = [ScriptsShadow::class])
    fun textAreaIsAMultiLineTextFieldAndItsKeyboardClosesOnce() {
        page("textarea_showKeyboard", """{"inputId":9,"maxLength":-1,"defaultValue":"hello","selectionStart":-1,"selectionEnd":-1,"autoHeight":false,$common,$style}""")
        val area = editText()
        // The text area's input class must be plain text; the mask strips the flag bits before
        // comparing.
        assertEquals(InputType.TYPE_CLASS_TEXT, area.inputType and InputType.TYPE_MASK_CLASS)

        // Reads the private textArea field by reflection so that keyboard heights can be fed in
        // directly.
        val textArea = PageContainer::class.java.getDeclaredField("textArea").apply { isAccessible = true }.get(core) as TextAreaController
        fun completes() = ScriptsShadow.scripts.count { it.contains("custom_event_onKeyboardComplete") }
        // ScriptsShadow also holds scripts from earlier tests, so completions are counted from
        // this starting point.
        val before = completes()
        // The keyboard opens at 800 and then closes; the repeated close must not send a second
        // onKeyboardComplete.
        textArea.onKeyboardHeightChanged(800, 1)
        textArea.onKeyboardHeightChanged(0, 1)
        textArea.onKeyboardHeightChanged(0, 1) // another view's keyboard closing
        c.waitFor { true }
        assertEquals(before + 1, completes())
    }

    @Test
    fun keyboardAccessoryHoldsCoversAndIsUpdatedAndRemoved() {
        // The accessory belongs to inputId 5, and its id acc is what covers name as their
        // parentId.
        val acc = """{"id":"acc","inputId":5,"style":{"width":300,"height":40},"position":0}"""
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"insertKeyboardAccessory:ok\"})", page("insertKeyboardAccessory", acc))
        page("insertTextView", """{"viewId":"t","parentId":"acc","position":{"width":50,"height":20},"label":{"content":"Send","color":"#000000"}}""")
        // A cover inserted with parentId acc is found inside the accessory by its tag.
        assertEquals("Send", (core.getKeyboardAccessory("acc")!!.findViewWithTag<ViewGroup>("t").getChildAt(0) as android.widget.TextView).text)

        // The update raises the height from 40 to 60; removing twice gives ok and then fail.
        assertTrue(page("updateKeyboardAccessory", acc.replace("40", "60")).contains("updateKeyboardAccessory:ok"))
        assertTrue(page("removeKeyboardAccessory", acc).contains("removeKeyboardAccessory:ok"))
        assertTrue(page("removeKeyboardAccessory", acc).contains("removeKeyboardAccessory:fail"))
    }

    /**
     * Lists the view and all its descendants, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
