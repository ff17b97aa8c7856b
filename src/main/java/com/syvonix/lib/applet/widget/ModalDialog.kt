/*
 * The whole view tree is built in the constructor, so every view exists before any setter runs and
 * the setters only change text, colors, visibility and listeners. Callers configure the dialog
 * through its setters, then show it; onCreate then sizes the window. The cancel button and its
 * divider are shown or hidden together. A button has no click listener, and so does nothing when
 * tapped, until its setter runs.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * The dialog of showModal: title, content (or, when editable, an input holding it), and a cancel
 * and a confirm button. A button closes the dialog, then reports: cancel to its click listener,
 * confirm with the input's text and whether the input was shown.
 */
class ModalDialog(context: Context) : Dialog(context) {

    /**
     * content is always the input's text, even when the input was hidden; inputVisible tells the
     * two cases apart.
     */
    interface OnConfirmListener {
        fun onConfirm(content: String, inputVisible: Boolean)
    }

    /**
     * Vertical column in this order: title, content text, input, a divider line, then the row
     * holding both buttons.
     */
    private val root = LinearLayout(context)
    private val titleView = TextView(context)
    private val contentView = TextView(context)
    private val inputView = EditText(context)
    private val cancelButton = TextView(context)
    private val buttonDivider = View(context)
    private val confirmButton = TextView(context)

    init {
        // Has to come before setContentView below, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 24 dp, used as margins on the title, content and input, not as root padding.
        val padding = context.dipToPx(24)
        root.orientation = LinearLayout.VERTICAL
        // The rounded panel is drawn on the root itself; onCreate clears the window background so
        // only these corners show.
        root.background = GradientDrawable().apply {
            cornerRadius = context.dipToPx(12).toFloat()
            setColor(ContextCompat.getColor(context, R.color.page_panel_background))
        }
        titleView.textSize = 17f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(ContextCompat.getColor(context, R.color.page_panel_text))
        root.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(padding, padding, padding, 0)
        })
        contentView.textSize = 15f
        contentView.gravity = Gravity.CENTER
        contentView.setTextColor(ContextCompat.getColor(context, R.color.page_secondary_text))
        root.addView(contentView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(padding, context.dipToPx(12), padding, 0)
        })
        inputView.textSize = 15f
        root.addView(inputView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(padding, context.dipToPx(12), padding, 0)
        })
        root.addView(View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.page_divider))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
            topMargin = padding
        })
        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.HORIZONTAL
        // Both buttons share size and centring; only confirm is made bold below.
        for (button in listOf(cancelButton, confirmButton)) {
            button.textSize = 17f
            button.gravity = Gravity.CENTER
        }
        confirmButton.typeface = Typeface.DEFAULT_BOLD
        buttonDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.page_divider))
        // Width 0 with weight 1 splits the row equally between the two buttons; when cancel and
        // its divider are GONE, confirm alone takes the full width.
        buttons.addView(cancelButton, LinearLayout.LayoutParams(0, context.dipToPx(50), 1f))
        // 1 px vertical divider between the two buttons.
        buttons.addView(buttonDivider, LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT))
        buttons.addView(confirmButton, LinearLayout.LayoutParams(0, context.dipToPx(50), 1f))
        root.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent so the rounded corners of the root show instead of a square window.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 80% of the screen width, e.g. 1080 px gives 864 px; the height wraps the content.
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
        // An empty title takes no space, so the content moves up to the top of the panel.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Editable: the input shows content as its text and placeHolder as its hint, instead of the text. */
    fun setContent(content: String?, showInput: Boolean, placeHolder: String?) {
        // In input mode the content text view is hidden and the given content becomes the editable
        // starting text.
        if (showInput) {
            contentView.visibility = View.GONE
            inputView.visibility = View.VISIBLE
            inputView.setText(content.orEmpty())
            inputView.hint = placeHolder.orEmpty()
        } else {
            // The input is hidden, so confirm will report inputVisible false and whatever text the
            // input holds, empty if it was never set.
            inputView.visibility = View.GONE
            contentView.text = content.orEmpty()
            // Empty content takes no space.
            contentView.visibility = if (content.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    fun setCancelColor(color: String?) {
        cancelButton.setTextColor(ColorUtils.parseColor(color))
    }

    fun setConfirmColor(color: String?) {
        confirmButton.setTextColor(ColorUtils.parseColor(color))
    }

    fun setCancelButton(text: String?, listener: View.OnClickListener?) {
        cancelButton.text = text.orEmpty()
        // Also undoes an earlier hideCancelButton, bringing back the divider as well.
        cancelButton.visibility = View.VISIBLE
        buttonDivider.visibility = View.VISIBLE
        cancelButton.setOnClickListener {
            // The dialog closes before the listener runs.
            dismiss()
            listener?.onClick(it)
        }
    }

    /**
     * Hides the divider too, so confirm spreads over the whole row.
     */
    fun hideCancelButton() {
        cancelButton.visibility = View.GONE
        buttonDivider.visibility = View.GONE
    }

    fun setConfirmButton(text: String?, listener: OnConfirmListener?) {
        confirmButton.text = text.orEmpty()
        confirmButton.setOnClickListener {
            // Read before dismiss, reflecting what setContent chose.
            val inputVisible = inputView.visibility == View.VISIBLE
            dismiss()
            listener?.onConfirm(inputView.text.toString(), inputVisible)
        }
    }
}
