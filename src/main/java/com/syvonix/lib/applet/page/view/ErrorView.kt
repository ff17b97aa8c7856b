/*
 * Builds the whole view in its constructor as a centred column of three children. Afterwards only
 * the title text and the retry callback change, through setTitle and setCallback.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.extensions.dipToPx

/**
 * Shown over a page whose content failed to load: a placeholder mark, the message and a retry
 * button that calls back onRetry.
 */
class ErrorView(context: Context) : LinearLayout(context) {

    interface Callback {
        fun onRetry()
    }

    private val titleView = TextView(context)
    private var callback: Callback? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Being clickable, the view consumes touches on its empty area, so they do not reach the
        // page beneath.
        isClickable = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.page_panel_background))
        // The mark is a 64 dp oval filled with the divider colour.
        addView(View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, R.color.page_divider))
            }
        }, LayoutParams(dipToPx(64), dipToPx(64)))
        titleView.gravity = Gravity.CENTER
        titleView.textSize = 15f
        titleView.setTextColor(ContextCompat.getColor(context, R.color.page_secondary_text))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dipToPx(16)
            // Side margins of 32 dp keep a long message away from the edges, and the text wraps
            // inside them.
            leftMargin = dipToPx(32)
            rightMargin = dipToPx(32)
        })
        addView(TextView(context).apply {
            setText(R.string.page_retry)
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.page_tab_selected_text_color))
            setPadding(dipToPx(24), dipToPx(8), dipToPx(24), dipToPx(8))
            // The callback is read at click time, so setCallback can come later; with none set,
            // the tap does nothing.
            setOnClickListener { callback?.onRetry() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dipToPx(16)
        })
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun setTitle(title: String?) {
        // A null title shows as empty text.
        titleView.text = title.orEmpty()
    }
}
