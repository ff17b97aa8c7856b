/*
 * Keeps one native EditText over a web page inside a FrameLayout, driven by JSON commands from the
 * page, and reports keyboard and text events back to it through publishToPageWebView. showKeyboard
 * first completes any earlier field, then builds a fresh EditText from parsed ShowKeyboardParams,
 * swaps it into inputLayout and raises the soft keyboard after a delay. updateInput edits that
 * live field only when its inputId matches. Keyboard height reports arrive in
 * onKeyboardHeightChanged, which records the focused field as displayed on open and emits
 * completion on close, then shifts inputLayout so the field stays above the keyboard and its
 * accessory.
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
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.extensions.getCursorLine
import com.syvonix.lib.applet.extensions.getScreenHeight
import com.syvonix.lib.applet.extensions.getStatusBarHeight
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.extensions.pxToDip
import com.syvonix.lib.applet.page.KeyboardHeightListener
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeUtils
import com.google.gson.Gson

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives keyboard height reports as a KeyboardHeightListener. inputLayout's layoutParams are
 * cast to FrameLayout.LayoutParams in showKeyboard and updateInput, so its parent must be a
 * FrameLayout or those casts throw.
 */
class KeyboardInputManager(
    private val activity: Activity,
    private val pageCore: PageContainer,
    private val inputLayout: FrameLayout
) : KeyboardHeightListener {

    private val window by lazy { activity.window }
    /**
     * The field the keyboard was last reported open for. It starts as a detached EditText, so
     * reads before the first show give empty text instead of null.
     */
    private var displayedInput: EditText = EditText(activity)
    /**
     * The field most recently built by showKeyboard; updateInput, getSelection, setInputValue and
     * adjustTranslationY all act on it.
     */
    private var currentInput: EditText = EditText(activity)
    /**
     * -1 means no keyboard is currently recorded as open; it is set only by a nonzero height
     * report and cleared by the zero-height branch.
     */
    private var displayedInputId = -1L
    /**
     * -1 means no field has been built yet; showKeyboard assigns it, and nothing in this class
     * resets it to -1.
     */
    private var inputId = -1L
    private val gson by lazy { Gson() }
    /**
     * When true, confirming in the IME leaves the keyboard open; the editor-action listener
     * assigns its own captured value here before reading it.
     */
    private var confirmHold = false

    /**
     * Builds {inputId, height, cursor?, value?} and publishes it under eventName; putOpt skips
     * nulls, so onKeyboardShow's call yields only inputId and height, e.g.
     * {"inputId":7,"height":0}.
     */
    private fun emitKeyboardEvent(
        eventName: String,
        inputId: Long,
        height: Int,
        cursor: Int? = null,
        value: String? = null
    ) {
        val eventParams = JSONObject()
        try {
            eventParams.put("inputId", inputId)
            eventParams.put("height", height)
            eventParams.putOpt("cursor", cursor)
            eventParams.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = eventParams.toString()
        FinAppTrace.d(TAG, "$eventName : $params")
        notifyPage(eventName, params)
    }

    /**
     * A height of 0 dp is read as the keyboard closing, anything else as opening. Both branches
     * emit the height-change event before show or complete, then queue a layout shift.
     */
    override fun onKeyboardHeightChanged(heightPx: Int, orientation: Int) {
        val heightDp = activity.pxToDip(heightPx).toInt()
        FinAppTrace.d(TAG, "onKeyboardHeightChanged heightDp=$heightDp")
        if (heightDp == 0) {
            // Acts only if a field was recorded as displayed, so repeated zero reports emit
            // nothing after the first. The close reports the displayed field's cursor and text,
            // removes its accessory item and, for a zero heightPx, resets translationY.
            if (displayedInputId != -1L) {
                val cursor = displayedInput.selectionStart
                val value = displayedInput.text?.toString() ?: ""
                emitKeyboardEvent("custom_event_onkeyboardheightchange", displayedInputId, heightDp, cursor, value)
                onKeyboardComplete(displayedInputId, heightDp, cursor, value)
                pageCore.removeKeyboardAccessoryItem(displayedInputId)
                displayedInputId = -1L
                scheduleAdjust(heightPx, 100L)
            }
        } else {
            // Reports are ignored until a field exists and while neither field has focus, so a
            // keyboard raised for some other view emits no events.
            if (inputId != -1L) {
                FinAppTrace.d(TAG, "onKeyboardHeightChanged inputHasFocus=${isInputFocused()}")
                if (!isInputFocused()) {
                    return
                }
                val cursor = currentInput.selectionStart
                val value = currentInput.text?.toString() ?: ""
                emitKeyboardEvent("custom_event_onkeyboardheightchange", inputId, heightDp, cursor, value)
                onKeyboardShow(inputId, heightDp)
                pageCore.updateKeyboardAccessoryHeight(inputId, heightPx)
                // From here the close branch reports this field, even if showKeyboard later
                // replaces currentInput before the keyboard goes down.
                displayedInputId = inputId
                displayedInput = currentInput
                scheduleAdjust(heightPx, 100L)
            }
        }
    }

    private fun onKeyboardShow(inputId: Long, height: Int) {
        inputLayout.visibility = View.VISIBLE
        emitKeyboardEvent("custom_event_onKeyboardShow", inputId, height)
    }

    /**
     * The visibility and hold-release check compares the two fields, not the inputId argument, so
     * it fires whenever the displayed field is the current one, whatever id is being completed.
     */
    private fun onKeyboardComplete(inputId: Long, height: Int, cursor: Int, value: String) {
        if (displayedInputId == this.inputId) {
            inputLayout.visibility = View.GONE
            pageCore.releaseKeyboardHold()
        }
        emitKeyboardEvent("custom_event_onKeyboardComplete", inputId, height, cursor, value)
    }

    /**
     * A delay below 1 runs the adjustment at once on the calling thread; otherwise it is posted
     * through inputLayout, so it runs on that view's thread.
     */
    private fun scheduleAdjust(height: Int, delay: Long) {
        if (delay < 1) {
            adjustTranslationY(height)
        } else {
            inputLayout.postDelayed({
                adjustTranslationY(height)
            }, delay)
        }
    }

    private fun adjustTranslationY(height: Int) {
        if (height > 0) {
            val accessoryItem = pageCore.getKeyboardAccessoryItem(inputId)
            if (accessoryItem != null) {
                val location = IntArray(2)
                currentInput.getLocationOnScreen(location)
                val editTextY = location[1]
                // Clamped to at least 1 so an empty field still counts one line of height.
                val cursorLine = currentInput.getCursorLine().run {
                    if (this < 1) 1 else this
                }
                val editTextContentHeight = currentInput.lineHeight * cursorLine
                val editTextToScreenBottom =
                    activity.getScreenHeight() + activity.getStatusBarHeight() - editTextY - editTextContentHeight
                val diff =
                    (height + accessoryItem.height + activity.dipToPx(accessoryItem.params.position.nullToZero().toFloat())) - editTextToScreenBottom
                FinAppTrace.d(
                    TAG,
                    "editTextY : $editTextY, editTextToScreenBottom : $editTextToScreenBottom, cursorLine : $cursorLine, editTextContentHeight : $editTextContentHeight,diff : $diff"
                )
                // Only upward shifts are applied; a non-positive diff leaves any earlier
                // translation in place until a zero height resets it.
                if (diff > 0) {
                    inputLayout.translationY = -diff.toFloat()
                }
            }
        } else {
            inputLayout.translationY = 0f
        }
    }

    /**
     * Returns start and end of the current field only while it has focus, else null; equal values
     * mean a caret with no selection.
     */
    fun getSelection(): Pair<Int, Int>? {
        if (currentInput.hasFocus()) {
            return currentInput.selectionStart to currentInput.selectionEnd
        }
        return null
    }

    fun showKeyboard(params: String?, callback: String?) {
        FinAppTrace.d(TAG, "showKeyBoard $params, $callback")
        FinAppTrace.d(TAG, "showKeyBoard : $displayedInputId & $inputId")
        // Both earlier fields are completed with height 0 before anything is parsed, so even an
        // empty or invalid params string closes the previous input.
        if (displayedInputId != -1L) {
            KeyboardUtils.hideKeyboard(activity)
            onKeyboardComplete(displayedInputId, 0, displayedInput.selectionStart, displayedInput.text.toString())
        }
        if (inputId != -1L) {
            KeyboardUtils.hideKeyboard(activity)
            onKeyboardComplete(inputId, 0, currentInput.selectionStart, currentInput.text.toString())
        }

        // Null or empty params, like a parse failure below, leave the function without building a
        // field or invoking the callback.
        if (params.isNullOrEmpty()) {
            return
        }

        val showParams = try {
            gson.fromJson(params, ShowKeyboardParams::class.java)
        } catch (e: Exception) {
            null
        } ?: return

        showParams.apply showParams@{
            // With no inputId in the params, the current time in milliseconds becomes the id.
            val inputId = this@showParams.inputId ?: System.currentTimeMillis()
            this@KeyboardInputManager.inputId = inputId
            inputLayout.visibility = View.GONE

            // adjustPosition true makes the window pan to keep the focused view visible; false
            // tells the window not to react. It is a window-wide mode, so it affects the whole
            // activity.
            if (adjustPosition) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }

            val editText = EditText(activity)
            // Focus changes report show and complete with height 0; on blur the cursor is always
            // sent as 0 with the field's text.
            editText.onFocusChangeListener = OnFocusChangeListener { _, focus ->
                if (focus) {
                    onKeyboardShow(inputId, 0)
                    inputLayout.visibility = View.VISIBLE
                } else {
                    onKeyboardComplete(inputId, 0, 0, "${editText.text}")
                    inputLayout.visibility = View.GONE
                }
            }
            editText.typeface = Typeface.SANS_SERIF
            setInputType(editText, password, type)
            setConfirmType(editText, confirmType)
            // Captured per field, so each field's confirm applies the value it was built with.
            val confirmHold = this@showParams.confirmHold
            // Sends inputId, value and cursor as the confirm event, then hides the keyboard unless
            // confirmHold is set. Returning true marks the IME action as handled.
            editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    val confirmParams = JSONObject()
                    try {
                        val value = editText.text.toString()
                        confirmParams.put("inputId", inputId)
                        confirmParams.put("value", value)
                        confirmParams.put("cursor", editText.selectionStart)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    notifyPage("custom_event_onKeyboardConfirm", confirmParams.toString())
                    this@KeyboardInputManager.confirmHold = confirmHold
                    if (!this@KeyboardInputManager.confirmHold) {
                        KeyboardUtils.hideKeyboard(activity)
                    }
                    return true
                }
            })

            // A maxLength of 0 or less installs no filter, so length is unlimited.
            if (maxLength > 0) {
                editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }

            // An empty placeholder becomes a single space. The span's true flag makes fontSize
            // count as dip, and the span covers the whole hint.
            placeholder.run {
                val placeholder = if (isEmpty()) " " else this
                placeholderStyle.apply {
                    applyHintColor(editText, color)
                    val spannableString = SpannableString(placeholder)
                    val absoluteSizeSpan = AbsoluteSizeSpan(fontSize.toInt(), true)
                    spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    editText.hint = spannableString
                }
            }

            // The watcher is bound only later, so this initial value does not emit a
            // setKeyboardValue event.
            defaultValue.run {
                editText.setText(this)
                // The length filter may have cut the text, so the length is read from the field.
                setSelectionRange(
                    editText,
                    editText.length(),
                    this@showParams.selectionStart,
                    this@showParams.selectionEnd,
                    cursor)
            }

            style.apply {
                // Sizes and margins arrive in dp and are written into inputLayout's existing
                // layout params, converted to px.
                val params = inputLayout.layoutParams as FrameLayout.LayoutParams
                params.width = activity.dipToPx(width)
                params.height = activity.dipToPx(height)
                params.leftMargin = activity.dipToPx(left)
                params.topMargin = activity.dipToPx(top)
                params.bottomMargin = activity.dipToPx(marginBottom)

                applyTextColor(editText, color)

                applyBackground(editText, backgroundColor,
                    borderTopLeftRadius.nullToZero().toFloat(),
                    borderTopRightRadius.nullToZero().toFloat(),
                    borderBottomRightRadius.nullToZero().toFloat(),
                    borderBottomLeftRadius.nullToZero().toFloat()
                )

                setTextAlign(editText, textAlign)
                editText.textSize = fontSize.toFloat()
            }
            // Zero padding lets the text fill the styled box exactly.
            editText.setPadding(0, 0, 0, 0)

            // bindTo first detaches the watcher from the previous field, so only this field
            // reports edits.
            textWatcher.bindTo(editText)
            // inputLayout holds only one field at a time; the earlier EditText is dropped here.
            inputLayout.removeAllViews()
            currentInput = editText

            inputLayout.addView(editText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            // Taking focus fires the focus listener above, which emits a show event with height 0.
            editText.requestFocus()

            editText.setHoldKeyboard(holdKeyboard)
            pageCore.setHoldKeyboard(holdKeyboard)

            // The no-argument Handler uses the calling thread's Looper, so showKeyboard must run
            // on a Looper thread. The keyboard is requested 200 ms after focus.
            Handler().postDelayed({
                KeyboardUtils.showKeyboard(editText)
            }, 200)
        }

        // The returns above leave the function, so the callback fires only for a successfully
        // built input. inputId here is the field just set.
        val callbackParams = JSONObject().also { it.put("inputId", inputId) }
        pageCore.invokeCallback(callback, callbackParams.toString())
        inputLayout.visibility = View.VISIBLE
        onKeyboardShow(inputId, 0)
    }

    /**
     * Watches one EditText at a time through a weak reference; bindTo and unbind move it between
     * fields. Edits are reported with the manager's current inputId.
     */
    private val textWatcher = object : TextWatcher {
        private var currentEditText: WeakReference<EditText>? = null
        fun bindTo(editText: EditText) {
            if (isBound) {
                unbind()
            }
            editText.addTextChangedListener(this)
            currentEditText = WeakReference(editText)
        }

        val isBound: Boolean get() = currentEditText?.get() != null

        fun unbind() {
            if (!isBound) {
                return
            }
            currentEditText?.get()?.removeTextChangedListener(this)
            currentEditText?.clear()
            currentEditText = null
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Falls back to cursor 0 when the bound field is gone.
            val cursor = currentEditText?.get()?.selectionStart ?: 0
            val params = JSONObject().also {
                try {
                    it.put("inputId", inputId)
                    it.put("value", "${s.toString()}")
                    it.put("cursor", cursor)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }.toString()
            // Every change emits while bound, including programmatic ones; setInputValue unbinds
            // to suppress those. The second report below casts activity, so it throws if the
            // activity is not a FinAppHomeActivity.
            notifyPage("custom_event_setKeyboardValue", params)
            // 以非同层渲染（isTongceng = false）的形式同步输入值
            val jsonObject = JSONObject().also {
                it.put("inputId", inputId)
                it.put("value", "${s.toString()}")
                it.put("cursor", cursor)
                it.put("isTongceng", false)
            }
            (activity as FinAppHomeActivity).subscribeHandler(
                "custom_event_setKeyboardValue",
                jsonObject.toString(),
                pageCore.pageWebView.viewId, null
            )
        }

    }

    /**
     * Synchronized on this manager. The raw JSONObject is kept only to test whether the value and
     * style keys are present; Gson supplies the typed values.
     */
    @Synchronized
    fun updateInput(paramsString: String?, callback: String? = null) {
        FinAppTrace.d(TAG, "updateInput $paramsString, $callback")
        if (paramsString.isNullOrEmpty()) {
            return
        }
        val paramsJson = try {
            JSONObject(paramsString)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val params = try {
            gson.fromJson(paramsString, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        } ?: return
        val inputId = params.inputId
        // Updates for any id other than the current field are dropped without invoking the
        // callback.
        if (this@KeyboardInputManager.inputId != inputId) {
            return
        }
        params.adjustPosition?.run {
            if (this) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }
        }
        val placeholderStyle = params.placeholderStyle
        val type = params.type
        val confirmHold = params.confirmHold
        val password = params.password
        val confirmType = params.confirmType
        // Only the hint color is updated; the hint text and size stay as built.
        if (placeholderStyle != null) {
            val color = placeholderStyle.color
            applyHintColor(currentInput, color)
        }

        // A present value key, even with a null value, replaces the text (null becomes empty). A
        // cursor is applied only when 0 <= cursor < length; for "abc", cursor 3 is ignored.
        if (paramsJson?.has("value") == true) {
            val value = params.value
            setInputValue(value ?: "")
            val cursor = params.cursor
            val length = currentInput.text.length
            if (null != cursor && cursor >= 0 && cursor < length) {
                currentInput.setSelection(cursor)
            }
        }
        confirmHold?.run {
            this@KeyboardInputManager.confirmHold = this
        }

        // Runs when either key is present; with password null and type "number" the field becomes
        // numeric, with both null nothing changes.
        if (password != null || type != null) {
            setInputType(currentInput, password, type)
        }

        confirmType?.apply {
            setConfirmType(currentInput, this)
        }

        params.holdKeyboard?.run {
            currentInput.setHoldKeyboard(this)
            pageCore.setHoldKeyboard(this)
        }

        // The style block runs only when the key is present and not null.
        if (paramsJson?.has("style") == true) {
            params.style?.apply {
                val params = inputLayout.layoutParams as FrameLayout.LayoutParams
                params.width = activity.dipToPx(width)
                params.height = activity.dipToPx(height)
                params.leftMargin = activity.dipToPx(left)
                params.topMargin = activity.dipToPx(top)
                params.bottomMargin = activity.dipToPx(marginBottom)

                applyTextColor(currentInput, color)

                applyBackground(currentInput, backgroundColor,
                    borderTopLeftRadius.nullToZero().toFloat(),
                    borderTopRightRadius.nullToZero().toFloat(),
                    borderBottomRightRadius.nullToZero().toFloat(),
                    borderBottomLeftRadius.nullToZero().toFloat()
                )

                setTextAlign(currentInput, textAlign)
                currentInput.textSize = fontSize.toFloat()
                currentInput.requestLayout()
            }
        }

        val callbackParams = JSONObject()
        try {
            callbackParams.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // With no callback the update still applies, but nothing is reported back.
        if (callback != null) {
            pageCore.invokeCallback(callback, callbackParams.toString())
        }
    }

    /**
     * Unbinds the watcher so replacing the text emits no setKeyboardValue event, then rebinds it
     * to the current field.
     */
    private fun setInputValue(value: String) {
        textWatcher.unbind()
        currentInput.text.clear()
        currentInput.append(value)
        textWatcher.bindTo(currentInput)
    }

    /**
     * On Android 10 and up, when the system is in dark mode, the app opts into dark mode and the
     * color is pure black, white is used instead. The regex accepts "#000000" and, with a
     * two-character alpha prefix, "#FF000000".
     */
    private fun applyHintColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDarkMode = ThemeUtils.getThemeMode(activity) == "dark"
            val adaptDarkMode = pageCore.appConfig.darkMode
            val isPureBlack = color.matches("^#\\w{0,2}0{6}$".toRegex())

            if (isDarkMode && adaptDarkMode && isPureBlack) {
                editText.setHintTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                editText.setHintTextColor(ColorUtils.parseColor(color))
            }
        } else {
            editText.setHintTextColor(ColorUtils.parseColor(color))
        }
    }

    /**
     * The same dark-mode substitution as applyHintColor, applied to the text color.
     */
    private fun applyTextColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDarkMode = ThemeUtils.getThemeMode(activity) == "dark"
            val adaptDarkMode = pageCore.appConfig.darkMode
            val isPureBlack = color.matches("^#\\w{0,2}0{6}$".toRegex())

            if (isDarkMode && adaptDarkMode && isPureBlack) {
                editText.setTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                editText.setTextColor(ColorUtils.parseColor(color))
            }
        } else {
            editText.setTextColor(ColorUtils.parseColor(color))
        }
    }

    /**
     * password true wins over type; "number" allows digits only, "digit" adds a decimal point,
     * anything else or null gives plain text. Example: password true with type "number" yields a
     * password text field.
     */
    private fun setInputType(editText: EditText, password: Boolean?, type: String?) {
        editText.inputType = when {
            (password == true) -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            (type == "number") -> InputType.TYPE_CLASS_NUMBER
            (type == "digit") -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> {
                InputType.TYPE_CLASS_TEXT
            }
        }
    }

    /**
     * Null or unrecognised values fall back to the done action.
     */
    private fun setConfirmType(editText: EditText, confirmType: String?) {
        editText.imeOptions = when (confirmType) {
            "done" -> EditorInfo.IME_ACTION_DONE
            "next" -> EditorInfo.IME_ACTION_NEXT
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            "go" -> EditorInfo.IME_ACTION_GO
            else -> EditorInfo.IME_ACTION_DONE
        }
    }

    /**
     * Null or unknown alignment falls back to left, vertically centered.
     */
    private fun setTextAlign(input: EditText, textAlign: String?) {
        input.gravity = when (textAlign) {
            "left" -> Gravity.START or Gravity.CENTER_VERTICAL
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    /**
     * Radii arrive in dp and are converted to px. cornerRadii takes an x/y pair per corner in the
     * order top-left, top-right, bottom-right, bottom-left, so each value is repeated. Setting the
     * background replaces the EditText's default one.
     */
    private fun applyBackground(
        view: EditText,
        color: String,
        tl: Float?,
        tr: Float?,
        br: Float?,
        bl: Float?
    ) {
        val backgroundColor = ColorUtils.parseColor(color)
        val topLeftRadius = activity.dipToPx(tl.nullToZero().toFloat()).toFloat()
        val topRightRadius = activity.dipToPx(tr.nullToZero().toFloat()).toFloat()
        val bottomRightRadius = activity.dipToPx(br.nullToZero().toFloat()).toFloat()
        val bottomLeftRadius = activity.dipToPx(bl.nullToZero().toFloat()).toFloat()
        val bg = GradientDrawable()
        bg.shape = GradientDrawable.RECTANGLE
        val corners = floatArrayOf(
            topLeftRadius, topLeftRadius,
            topRightRadius, topRightRadius,
            bottomRightRadius, bottomRightRadius,
            bottomLeftRadius, bottomLeftRadius
        )
        bg.cornerRadii = corners
        bg.setColor(backgroundColor)
        view.background = bg
    }

    /**
     * Picks a selection from the requested range, falling back to the text end. selectionStart
     * below -1 or beyond length uses selectionEnd as a caret if it is in 0..length, else the end.
     * Exactly -1 uses cursor instead. An in-range start selects start..selectionEnd, or
     * start..length when selectionEnd is -1 or beyond length. Example: "hello" with start 1, end
     * -1 selects 1..5.
     */
    private fun setSelectionRange(editText: EditText, length: Int, selectionStart: Int, selectionEnd: Int, cursor: Int) {
        if (selectionStart < -1) {
            if (selectionEnd < -1) {
                editText.setSelection(length)
            } else if (selectionEnd < 0) {
                editText.setSelection(length)
            } else if (selectionEnd > length) {
                editText.setSelection(length)
            } else {
                editText.setSelection(selectionEnd)
            }
        } else if (selectionStart < 0) {
            // Reached only when selectionStart is exactly -1, the case where cursor decides the
            // caret.
            if (cursor < -1) {
                editText.setSelection(length)
            } else if (cursor < 0) {
                editText.setSelection(length)
            } else if (cursor > length) {
                // A cursor beyond the text puts the caret at 0, posted to run after pending work
                // on the field.
                editText.post { editText.setSelection(0) }
            } else {
                editText.setSelection(cursor)
            }
        } else if (selectionStart > length) {
            if (selectionEnd < -1) {
                editText.setSelection(length)
            } else if (selectionEnd < 0) {
                editText.setSelection(length)
            } else if (selectionEnd > length) {
                editText.setSelection(length)
            } else {
                editText.setSelection(selectionEnd)
            }
        } else {
            // A selectionEnd below -1 drops the start and puts the caret at the end, unlike -1,
            // which selects from start to the end.
            if (selectionEnd < -1) {
                editText.setSelection(length)
            } else if (selectionEnd < 0) {
                editText.setSelection(selectionStart, length)
            } else if (selectionEnd > length) {
                editText.setSelection(selectionStart, length)
            } else {
                editText.setSelection(selectionStart, selectionEnd)
            }
        }
    }

    private fun isInputFocused(): Boolean {
        // displayedInput is checked as well, because it can still be the previously displayed field
        // while currentInput was just replaced.
        return currentInput.hasFocus() || displayedInput.hasFocus()
    }

    /**
     * Every event in this class goes to the page's web view through this method; the text watcher
     * also sends a copy to the activity.
     */
    private fun notifyPage(event: String, params: String) {
        pageCore.publishToPageWebView(event, params)
    }


}

private const val TAG = "Input"
