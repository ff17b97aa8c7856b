/*
 * Manages one native multi-line text field that is overlaid on a page inside a shared container
 * layout, and reports its keyboard and text changes back to the page as custom events.
 * showTextArea builds a fresh EditText from JSON parameters, records its id as pending and asks
 * for the keyboard. The keyboard-height listener then promotes the pending field to active when
 * the keyboard really opens, or reports completion for the active field when it closes. The state
 * that links these steps is the two ids and the two EditText references, textArea for the newest
 * field and shownTextArea for the field whose keyboard is open. updateTextArea restyles the newest
 * field only if its id is still the pending one.
 */
package com.syvonix.lib.applet.input

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.extensions.getCursorLine
import com.syvonix.lib.applet.extensions.getFloatScreenWidth
import com.syvonix.lib.applet.extensions.getScreenHeight
import com.syvonix.lib.applet.extensions.getStatusBarHeight
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.extensions.pxToDip
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.page.KeyboardHeightListener
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeUtils

import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements KeyboardHeightListener so that keyboard open and close notifications drive the
 * field's events and the container's vertical shift.
 */
class TextAreaController(
    private val activity: Activity,
    private val pageCore: PageContainer,
    private val inputLayout: FrameLayout
) : KeyboardHeightListener {

    companion object {
        private const val TAG = "TextArea"
        private const val CUSTOM_EVENT_ON_TEXTAREA_LINE_CHANGE = "custom_event_onTextareaLineChange"
        private const val CUSTOM_EVENT_SET_KEYBOARD_VALUE = "custom_event_setKeyboardValue"
        private const val CUSTOM_EVENT_ON_KEYBOARD_HEIGHT_CHANGE = "custom_event_onkeyboardheightchange"
        private const val CUSTOM_EVENT_ON_KEYBOARD_SHOW = "custom_event_onKeyboardShow"
        private const val CUSTOM_EVENT_ON_KEYBOARD_COMPLETE = "custom_event_onKeyboardComplete"
    }

    private val window by lazy { activity.window }
    /**
     * Field whose keyboard is actually open. It is only reassigned once a keyboard-open
     * notification arrives, so it can lag behind textArea.
     */
    private var shownTextArea: EditText = EditText(activity)
    /**
     * Newest field created by showTextArea. It is replaced on every call, even before any keyboard
     * appears.
     */
    private var textArea: EditText = EditText(activity)
    /**
     * Id of the field whose keyboard is open; -1 means no keyboard is currently tied to a field.
     */
    private var activeInputId = -1L
    private var pendingInputId = -1L   // 待弹起键盘对应的inputId
    /**
     * Last line count seen by the text watcher. It is reset to -1 for each new field, so the first
     * text change always counts as a line change.
     */
    private var lineCount = -1
    private val gson by lazy { Gson() }

    private fun updateTranslation(keyboardHeight: Int) {
        if (keyboardHeight > 0) {
            // 键盘附件栏的高度也要计算在内
            val keyboardAccessoryItem =
                pageCore.getKeyboardAccessoryItem(pendingInputId) ?: return
            val loc = IntArray(2)
            textArea.getLocationOnScreen(loc)
            val editTextY = loc[1]
            // Lines below 1 are clamped to 1 so that at least one line height is kept visible.
            val cursorLine = textArea.getCursorLine().let { if (it < 1) 1 else it }
            val editTextContentHeight = textArea.lineHeight * cursorLine
            val editTextToScreenBottom =
                activity.getScreenHeight() +
                        activity.getStatusBarHeight() -
                        editTextY -
                        editTextContentHeight
            val diff = (keyboardHeight + keyboardAccessoryItem.height +
                    dipToPx(activity, keyboardAccessoryItem.params.position.nullToZero()) - editTextToScreenBottom).toFloat()
            FinAppTrace.d(TAG, "editTextY : $editTextY, editTextToScreenBottom : $editTextToScreenBottom, cursorLine : $cursorLine, editTextContentHeight : $editTextContentHeight,diff : $diff")
            // A non-positive diff leaves any earlier translation in place; only a zero keyboard
            // height resets it.
            if (diff > 0) {
                inputLayout.translationY = -diff
            }
        } else {
            inputLayout.translationY = 0f
        }
    }

    /**
     * Runs the shift now when the delay is under 1 ms, otherwise posts it on the container so that
     * layout and screen position have time to settle.
     */
    private fun scheduleTranslation(keyboardHeight: Int, time: Long) {
        if (time < 1) {
            updateTranslation(keyboardHeight)
        } else {
            inputLayout.postDelayed( {
                updateTranslation(keyboardHeight)
            }, time)
        }
    }

    /**
     * Makes the container visible again and reports the open event without cursor or value,
     * because dispatchEvent omits null fields.
     */
    private fun onKeyboardShow(inputId: Long, height: Int) {
        inputLayout.visibility = View.VISIBLE
        dispatchEvent(
            CUSTOM_EVENT_ON_KEYBOARD_SHOW,
            inputId,
            height,
            null,
            null
        )
    }

    private fun onKeyboardComplete(inputId: Long, height: Int, cursor: Int, value: String) {
        FinAppTrace.d(
            TAG,
            "onKeyboardComplete $activeInputId, $pendingInputId, ${activeInputId == pendingInputId}"
        )
        // The container is hidden only when no newer field became pending meanwhile. When
        // showTextArea replaced the field, the old keyboard's close must not hide the new one.
        if (activeInputId == pendingInputId) {
            inputLayout.visibility = View.GONE
            pageCore.releaseKeyboardHold()
        }
        dispatchEvent(CUSTOM_EVENT_ON_KEYBOARD_COMPLETE, inputId, height, cursor, value)
    }

    /**
     * Turns page-supplied selection values into a cursor or range, clamping out-of-range values to
     * the text length. Example with length 5: start -1 and cursor 3 gives a cursor at 3; start 2
     * and end 9 gives the range 2..5; start 7 and end 3 gives a cursor at 3.
     */
    private fun applySelection(editText: EditText, length: Int, selectionStart: Int, selectionEnd: Int, cursor: Int) {
        when {
            // A start beyond the text or below -1 is ignored and only the end is used as a cursor
            // position.
            selectionStart < -1 || selectionStart > length -> {
                when {
                    selectionEnd < -1 -> editText.setSelection(length)
                    selectionEnd < 0 -> editText.setSelection(length)
                    selectionEnd > length -> editText.setSelection(length)
                    else -> editText.setSelection(selectionEnd)
                }
            }
            // A start of -1 means no range was requested, so the cursor value decides the
            // position.
            selectionStart < 0 -> {
                // 未指定选区时按光标位置处理
                when {
                    cursor < -1 -> editText.setSelection(length)
                    cursor < 0 -> editText.setSelection(length)
                    cursor > length -> editText.post { editText.setSelection(0) }
                    else -> editText.setSelection(cursor)
                }
            }
            else -> {
                // With a valid start, a missing or too-large end extends the range to the end of
                // the text.
                when {
                    selectionEnd < -1 -> editText.setSelection(length)
                    selectionEnd < 0 -> editText.setSelection(selectionStart, length)
                    selectionEnd > length -> editText.setSelection(selectionStart, length)
                    else -> editText.setSelection(selectionStart, selectionEnd)
                }
            }
        }
    }

    /**
     * On Android 10 and later, a hint colour made of six zeros after an optional two-character
     * prefix is replaced by white when both the system theme and the app config are dark. Other
     * colours and older versions use the parsed colour as given.
     */
    private fun setHintColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isSystemDark = ThemeUtils.getSystemTheme(activity) == "dark"
            val darkMode = pageCore.appConfig.darkMode
            val blackRegex = Regex("^#\\w{0,2}0{6}$")
            if (isSystemDark && darkMode && blackRegex.matches(color)) {
                // 深色模式下黑色改为白色
                editText.setHintTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                editText.setHintTextColor(ColorUtils.parseColor(color))
            }
        } else {
            editText.setHintTextColor(ColorUtils.parseColor(color))
        }
    }

    /**
     * Applies the same dark-mode substitution as setHintColor, but to the text colour.
     */
    private fun setTextColorStyle(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isSystemDark = ThemeUtils.getSystemTheme(activity) == "dark"
            val darkMode = pageCore.appConfig.darkMode
            val blackRegex = Regex("^#\\w{0,2}0{6}$")
            if (isSystemDark && darkMode && blackRegex.matches(color)) {
                // 深色模式下黑色改为白色
                editText.setTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                editText.setTextColor(ColorUtils.parseColor(color))
            }
        } else {
            editText.setTextColor(ColorUtils.parseColor(color))
        }
    }

    /**
     * Builds a filled rounded rectangle whose four corner radii are converted from dip to px, with
     * null radii treated as zero.
     */
    private fun setBackgroundStyle(
        editText: EditText,
        color: String,
        topLeftRadius: Float?,
        topRightRadius: Float?,
        bottomRightRadius: Float?,
        bottomLeftRadius: Float?
    ) {
        val backgroundColor = ColorUtils.parseColor(color)
        val topLeft = dipToPx(activity, topLeftRadius.nullToZero()).toFloat()
        val topRight = dipToPx(activity, topRightRadius.nullToZero()).toFloat()
        val bottomRight = dipToPx(activity, bottomRightRadius.nullToZero()).toFloat()
        val bottomLeft = dipToPx(activity, bottomLeftRadius.nullToZero()).toFloat()
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // GradientDrawable takes x and y radii for each corner in the order top-left, top-right,
        // bottom-right, bottom-left, so each value appears twice.
        drawable.cornerRadii = floatArrayOf(
            topLeft, topLeft,
            topRight, topRight,
            bottomRight, bottomRight,
            bottomLeft, bottomLeft
        )
        drawable.setColor(backgroundColor)
        editText.background = drawable
    }

    /**
     * Unknown or null alignment falls back to start and top, the same result as "left".
     */
    private fun setTextAlign(editText: EditText, textAlign: String?) {
        when (textAlign) {
            "right" -> editText.gravity = Gravity.END or Gravity.TOP
            "left" -> editText.gravity = Gravity.START or Gravity.TOP
            "center" -> editText.gravity = Gravity.CENTER
            else -> editText.gravity = Gravity.START or Gravity.TOP
        }
    }

    /**
     * The height is converted to dip for the page events, while the raw pixel value is passed on
     * to the accessory bar and to the translation.
     */
    override fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int) {
        val height = activity.pxToDip(keyboardHeight).toInt()
        // A zero height is a close: it reports the final height, cursor and text for the active
        // field, removes its accessory item, clears the active id and resets the shift.
        if (height == 0) {
            // 说明是键盘关闭了
            if (activeInputId == -1L) {
                return
            }
            // The read uses shownTextArea, which still points to the field that opened the keyboard,
            // because textArea may already hold a newer field created by showTextArea.
            val selection = shownTextArea.selectionStart
            val value = shownTextArea.text?.toString().orEmpty()
            notifyKeyboardHeightChange(activeInputId, height, selection, value)
            onKeyboardComplete(activeInputId, height, selection, value)
            pageCore.removeKeyboardAccessoryItem(activeInputId)
            activeInputId = -1L
            scheduleTranslation(keyboardHeight, 100)
        } else {
            // 说明是键盘弹起了
            if (pendingInputId == -1L) {
                // Opens that arrive with no pending field, or with neither field focused, are
                // ignored, so keyboards raised elsewhere on the page produce no events.
                return
            }
            if (!hasFocusedInput()) {
                return
            }
            val selection = textArea.selectionStart
            val value = textArea.text?.toString().orEmpty()
            notifyKeyboardHeightChange(pendingInputId, height, selection, value)
            onKeyboardShow(pendingInputId, height)
            // The accessory bar's height is updated before the delayed translation runs, because
            // updateTranslation reads that item's height.
            pageCore.updateKeyboardAccessoryHeight(pendingInputId, keyboardHeight)
            // shownTextArea and activeInputId are set only once the keyboard is really shown; the
            // close path reads them, so a field whose keyboard never appeared produces no complete
            // event.
            shownTextArea = textArea
            activeInputId = pendingInputId
            scheduleTranslation(keyboardHeight, 100)
        }
    }

    /**
     * Either reference counts, since the older field may still hold focus while the new one is
     * being set up.
     */
    private fun hasFocusedInput(): Boolean {
        return textArea.hasFocus() || shownTextArea.hasFocus()
    }

    /**
     * Returns null unless the newest field has focus, so callers get no stale range from a field
     * that has been replaced.
     */
    fun getSelectionRange(): Pair<Int, Int>? {
        return if (textArea.hasFocus()) {
            textArea.selectionStart to textArea.selectionEnd
        } else {
            null
        }
    }

    fun showTextArea(data: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "showTextArea $data, $callbackId")
        FinAppTrace.d(TAG, "showTextArea : $activeInputId & $pendingInputId")
        // An open keyboard is hidden first; its close notification then completes the old field
        // through shownTextArea.
        if (activeInputId != -1L) {
            // 先收起当前输入框的键盘
            KeyboardUtils.hideKeyboard(activity)
        }
        if (data.isNullOrEmpty()) {
            return
        }
        // Malformed JSON yields null and the call returns silently, with no callback invoked.
        val params = try {
            gson.fromJson(data, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        // Without a supplied id, the current time in milliseconds becomes the id and is reported
        // back through the callback.
        val inputId = params.inputId ?: System.currentTimeMillis()
        pendingInputId = inputId
        // adjustPosition picks between the window panning for the keyboard and the window staying
        // put, in which case updateTranslation does the shifting.
        if (params.adjustPosition) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        val textArea = EditText(activity).apply {
            typeface = Typeface.SANS_SERIF
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE // 多行
            imeOptions = EditorInfo.IME_ACTION_NONE or
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setSingleLine(false)
            val holdKeyboard = params.holdKeyboard
            // A maxLength of zero or below adds no length filter.
            params.maxLength.let { maxLength ->
                if (maxLength > 0) {
                    filters = arrayOf(InputFilter.LengthFilter(maxLength))
                }
            }
            // An empty placeholder is replaced with a space, so the size span below always covers
            // at least one character.
            var placeholder = params.placeholder
            if (placeholder.isEmpty()) {
                placeholder = " "
            }
            val placeholderStyle = params.placeholderStyle
            setHintColor(this, placeholderStyle.color)
            // The hint size is set through a span in dip units, independently of the text size set
            // later.
            SpannableString(placeholder).apply {
                setSpan(
                    AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }.let {
                hint = it
            }

            val value = params.defaultValue
            setText(value)
            // The length filter may have cut the text, so the length is read from the field.
            applySelection(
                this,
                length(),
                params.selectionStart,
                params.selectionEnd,
                params.cursor
            )
            val style = params.style
            val autoHeight = params.autoHeight
            // The parameters are applied to the shared container's layout params, not to the
            // field, which fills the container instead.
            val containerLp = inputLayout.layoutParams as FrameLayout.LayoutParams
            containerLp.width = dipToPx(activity, style.width)
            if (autoHeight) {
                // With autoHeight the container wraps its content, and updateTextArea later keeps
                // this WRAP_CONTENT value.
                containerLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                containerLp.height = dipToPx(activity, style.height)
            }
            containerLp.leftMargin = dipToPx(activity, style.left)
            containerLp.topMargin = dipToPx(activity, style.top)
            containerLp.bottomMargin = dipToPx(activity, style.marginBottom)

            setTextColorStyle(this, style.color)
            setBackgroundStyle(
                this,
                style.backgroundColor,
                style.borderTopLeftRadius.nullToZero(),
                style.borderTopRightRadius.nullToZero(),
                style.borderBottomRightRadius.nullToZero(),
                style.borderBottomLeftRadius.nullToZero()
            )

            setTextAlign(this, style.textAlign)
            textSize = style.fontSize

            // 移除内边距
            setPadding(0, 0, 0, 0)

            // Qualified because, inside apply, a bare lineCount would resolve to the EditText's
            // own line count.
            this@TextAreaController.lineCount = -1
            addTextChangedListener(object : TextWatcher {
                // Every edit sends the full text and cursor to the page, then checks whether the
                // line count changed.
                override fun afterTextChanged(s: Editable) {
                    JSONObject().let {
                        try {
                            it.put("inputId", inputId)
                            it.put("value", s.toString())
                            // selectionStart here is the EditText's, because the apply receiver is
                            // in scope.
                            it.put("cursor", selectionStart)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        publishToPage(CUSTOM_EVENT_SET_KEYBOARD_VALUE, it.toString())
                    }

                    val oldLineCount = this@TextAreaController.lineCount
                    // The unqualified lineCount on the right is the EditText's current line count.
                    this@TextAreaController.lineCount = lineCount
                    // 如果行数发生变化，需要发送事件通知业务层
                    if (oldLineCount != this@TextAreaController.lineCount) {
                        // Reports the field height three ways. Example: a height of 200 px on a
                        // 1080 px-wide screen gives heightRpx 200*750/1080, which is 138 after
                        // truncation.
                        val action: () -> Unit = {
                            val h = height
                            val heightRpx = h * (750f / activity.getFloatScreenWidth())
                            val lineHeightDip = activity.pxToDip(lineHeight).toInt()
                            val heightDip = activity.pxToDip(h).toInt()

                            JSONObject().let {
                                it.put("inputId", inputId)
                                it.put("height", heightDip)
                                it.put("heightRpx", heightRpx.toInt())
                                it.put("lineCount", this@TextAreaController.lineCount)
                                it.put("lineHeight", lineHeightDip)

                                publishToPage(
                                    CUSTOM_EVENT_ON_TEXTAREA_LINE_CHANGE,
                                    it.toString()
                                )
                                Log.d(TAG, "$CUSTOM_EVENT_ON_TEXTAREA_LINE_CHANGE:$it")
                            }
                        }

                        // The first report and fixed-height fields send immediately; an
                        // auto-height field waits for its next layout so that height reflects the
                        // new line count.
                        if (oldLineCount == -1 || !autoHeight) {
                            action()
                        } else {
                            // 自动高度时，等布局更新后再取高度
                            this@apply.addOnLayoutChangeListener(object :
                                View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    // The listener removes itself so that it fires once per line
                                    // change.
                                    v.removeOnLayoutChangeListener(this)
                                    action()
                                }
                            })
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

            })
        }
        // The previous field is removed from the container, but shownTextArea may still refer to
        // it so that its final value can be read when its keyboard closes.
        inputLayout.removeAllViews()
        this.textArea = textArea
        inputLayout.addView(textArea, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        textArea.isFocusable = true
        textArea.isFocusableInTouchMode = true
        // Focus is requested before the keyboard is shown, because the open notification is
        // dropped unless a field has focus.
        textArea.requestFocus()
        textArea.setHoldKeyboard(params.holdKeyboard)
        pageCore.setHoldKeyboard(params.holdKeyboard)
        // The keyboard is requested 200 ms later, after the field has been attached and focused.
        Handler().postDelayed({ KeyboardUtils.showKeyboard(textArea) }, 200)

        JSONObject().let {
            try {
                it.put("inputId", inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The callback carries the id the page must use in later updateTextArea calls.
            pageCore.invokeCallback(callbackId, it.toString())
        }
    }

    @Synchronized
    fun updateTextArea(data: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "updateTextArea $data, $callbackId")
        if (data.isNullOrEmpty()) {
            return
        }
        // The raw JSONObject is kept only to tell whether "value" and "style" were actually sent,
        // since the Gson result cannot tell an absent key from a default.
        val jsonObject = try {
            JSONObject(data)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        jsonObject?.let { json ->
            val params = try {
                gson.fromJson(data, UpdateTextAreaParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: return
            val inputId = params.inputId
            // Updates for any id other than the newest pending field are ignored, and in that case
            // no callback is invoked.
            if (pendingInputId != inputId) {
                return
            }
            val adjustPosition = params.adjustPosition
            if (adjustPosition != null) {
                if (adjustPosition) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                } else {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                }
            }
            val placeholderStyle = params.placeholderStyle
            val holdKeyboard = params.holdKeyboard
            val autoHeight = params.autoHeight
            if (placeholderStyle != null) {
                setHintColor(textArea, placeholderStyle.color)
            }
            if (json.has("value")) {
                // A present but null value clears the text, and the cursor is always moved to the
                // end of the new text.
                params.value.orEmpty().let {
                    textArea.setText(it)
                    textArea.setSelection(it.length)
                }
            }
            if (holdKeyboard != null) {
                textArea.setHoldKeyboard(holdKeyboard)
                pageCore.setHoldKeyboard(holdKeyboard)
            }
            if (json.has("style")) {
                params.style?.let { style ->
                    val layoutParams = inputLayout.layoutParams as FrameLayout.LayoutParams
                    layoutParams.width = dipToPx(activity, style.width)
                    // 自动高度时保持WRAP_CONTENT
                    if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.height = dipToPx(activity, style.height)
                    }
                    layoutParams.leftMargin = dipToPx(activity, style.left)
                    layoutParams.topMargin = dipToPx(activity, style.top)
                    layoutParams.bottomMargin = dipToPx(activity, style.marginBottom)

                    setTextColorStyle(textArea, style.color)
                    setBackgroundStyle(
                        textArea,
                        style.backgroundColor,
                        style.borderTopLeftRadius.nullToZero(),
                        style.borderTopRightRadius.nullToZero(),
                        style.borderBottomRightRadius.nullToZero(),
                        style.borderBottomLeftRadius.nullToZero()
                    )

                    setTextAlign(textArea, style.textAlign)
                    textArea.textSize = style.fontSize
                    // A layout pass is requested so that size and margin changes on the container
                    // take effect.
                    textArea.requestLayout()
                }
            }

            JSONObject().let {
                try {
                    it.put("inputId", inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                pageCore.invokeCallback(callbackId, it.toString())
            }
        }
    }

    /**
     * Builds the event payload with inputId and height always present; putOpt leaves out cursor
     * and value when they are null.
     */
    private fun dispatchEvent(event: String, inputId: Long, height: Int, cursor: Int?, value: String?) {
        val json = JSONObject().apply {
            try {
                put("inputId", inputId)
                put("height", height)
                putOpt("cursor", cursor)
                putOpt("value", value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.toString()
        FinAppTrace.d(TAG, "$event : $json")
        publishToPage(event, json)
    }

    /**
     * Sends the dip height together with the cursor and text, both on open and on close.
     */
    private fun notifyKeyboardHeightChange(inputId: Long, height: Int, cursor: Int, value: String?) {
        dispatchEvent(CUSTOM_EVENT_ON_KEYBOARD_HEIGHT_CHANGE, inputId, height, cursor, value)
    }

    /**
     * Every event from this controller reaches the page through this single publish call.
     */
    private fun publishToPage(event: String, json: String) {
        pageCore.publishToPageWebView(event, json)
    }
}
