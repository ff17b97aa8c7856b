/*
 * A popup holding one keyboard accessory: an empty FrameLayout tagged with the params id, sized
 * from params.style and placed from the full screen height. It shows on construction, is shown
 * again by showIfMatch, and is resized or moved by updateParams, which reuses the stored yOffset.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.extensions.getScreenHeight
import com.syvonix.lib.applet.extensions.getStatusBarHeight
import com.syvonix.lib.applet.extensions.nullToZero

class KeyboardAccessoryWindow @JvmOverloads constructor(
    private val context: Context,
    private val parentContainer: AutoHideFrameLayout,
    private var yOffset: Int,
    params: KeyboardAccessoryParams,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PopupWindow(context, attrs, defStyleAttr) {

    val contentView by lazy { FrameLayout(context) }

    var params = params
        private set

    // Full screen height, status bar included
    private val screenHeight by lazy {
        context.getScreenHeight() + context.getStatusBarHeight()
    }

    init {
        contentView.tag = params.id

        setContentView(contentView)

        val style = params.style
        width = context.dipToPx(style?.width.nullToZero().toFloat())
        // Height is capped at 200 before dipToPx, so a style height of 300 yields the same pixels
        // as 200.
        height = context.dipToPx(style?.height.nullToZero().toFloat().coerceAtMost(200F))

        val offset = context.dipToPx(params.position.nullToZero().toFloat())
        // y counts down from the bottom: with screenHeight 2000, yOffset 800, height 120 and
        // offset 40, the top edge lands at 2000 - 800 - 120 - 40 = 1040.
        showAtLocation(
            parentContainer, Gravity.NO_GRAVITY, 0,
            screenHeight - yOffset - height - offset
        )
    }

    fun showIfMatch(inputId: Long, yOffset: Int) {
        // Stored before the input check, so every window keeps the latest offset for later
        // repositioning.
        this.yOffset = yOffset
        if (params.inputId != inputId) {
            return
        }

        if (isShowing) {
            // PopupWindow.showAtLocation returns early on a window that is already showing, so it
            // is dismissed first to let the new position apply.
            dismiss()
        }

        val offset = context.dipToPx(params.position.nullToZero().toFloat())
        showAtLocation(
            parentContainer, Gravity.NO_GRAVITY, 0,
            screenHeight - yOffset - height - offset
        )
    }

    fun updateParams(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FinAppTrace.d(
            "KeyboardAccessory", "update\r\n" +
                "keyboardAccessoryParams : $keyboardAccessoryParams\r\n" +
                "params: $keyboardAccessoryParams"
        )

        if (keyboardAccessoryParams == params) {
            return
        }

        var needReposition = false

        val oldParams = params
        val newParams = keyboardAccessoryParams

        val oldSize = oldParams.style
        val newSize = newParams.style
        if (newSize != oldSize) {
            width = context.dipToPx(newSize?.width.nullToZero().toFloat())
            height = context.dipToPx(newSize?.height.nullToZero().toFloat().coerceAtMost(200F))

            needReposition = true
        }

        val oldPosition = oldParams.position
        val newPosition = newParams.position
        if (newPosition != oldPosition) {
            needReposition = true
        }

        params = keyboardAccessoryParams
        // Only a showing window is moved; a hidden one keeps its new size and params until
        // showIfMatch shows it.
        if (needReposition && isShowing) {
            dismiss()

            showAtLocation(
                parentContainer, Gravity.NO_GRAVITY, 0,
                screenHeight - yOffset - height - context.dipToPx(newPosition.nullToZero().toFloat())
            )
        }
    }

    fun dismissWindow() {
        // Resets the offset to 0 and closes the popup; the manager still lists it, so showIfMatch
        // can show it again.
        yOffset = 0

        dismiss()
    }
}
