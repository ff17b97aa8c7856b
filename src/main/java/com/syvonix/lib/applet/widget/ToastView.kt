/*
 * One instance is reused: each show cancels any pending auto-hide, resets the spinner, icon and
 * title, then picks what to show above the title. An existing applet image wins, then the spinner
 * for loading, then a drawn shape (red rectangle for "error", filled circle otherwise) unless the
 * icon is "none". Toasts post hideRunnable; because show and hide both remove it first, a timer
 * from an older toast cannot hide a newer box.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.page.view.refresh.LoadingIndicatorView
import org.json.JSONException
import org.json.JSONObject

/**
 * A page's toast and loading box (showToast / showLoading). params is the API's JSON (title,
 * icon "success" | "error" | "loading" | "none", image, duration, mask) or a bare title. A loading
 * box stays until hide(); a toast hides itself after its duration (1500 ms by default). With mask
 * the page under it takes no touches.
 */
class ToastView(context: Context, private val appConfig: AppConfig) : FrameLayout(context) {

    private val box = LinearLayout(context)
    private val loadingView = LoadingIndicatorView(context)
    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    /**
     * One shared instance, so removeCallbacks can find and cancel the pending hide.
     */
    private val hideRunnable = Runnable { hide() }

    init {
        // Hidden until show is called.
        visibility = GONE
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        box.minimumWidth = dipToPx(120)
        box.setPadding(dipToPx(16), dipToPx(16), dipToPx(16), dipToPx(16))
        box.background = GradientDrawable().apply {
            cornerRadius = dipToPx(8).toFloat()
            setColor(ContextCompat.getColor(context, R.color.page_toast_background))
        }
        loadingView.setColor(ContextCompat.getColor(context, R.color.page_toast_text))
        // The spinner and the icon share the same 36 dp slot, and show makes at most one of them
        // visible.
        box.addView(loadingView, LinearLayout.LayoutParams(dipToPx(36), dipToPx(36)))
        box.addView(iconView, LinearLayout.LayoutParams(dipToPx(36), dipToPx(36)))
        titleView.setTextColor(ContextCompat.getColor(context, R.color.page_toast_text))
        titleView.textSize = 15f
        titleView.gravity = Gravity.CENTER
        titleView.maxWidth = dipToPx(220)
        box.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun show(isLoading: Boolean, params: String?) {
        // Cancels a still-running toast's timer so it cannot hide this box early.
        removeCallbacks(hideRunnable)
        val json = parse(params)
        // isLoading forces the spinner whatever the JSON says; a toast without an icon gets
        // "success", e.g. show(false, "Saved") shows a circle above "Saved".
        val icon = if (isLoading) "loading" else json.optString("icon", "success")
        val image = json.optString("image")
        titleView.text = json.optString("title")
        // An empty title takes no space.
        titleView.visibility = if (titleView.text.isEmpty()) GONE else VISIBLE
        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = if (icon == "none" && image.isEmpty()) 0 else dipToPx(12)

        // Clear the spinner and the icon left over from the previous show before choosing again.
        loadingView.visibility = GONE
        loadingView.stopLoading()
        iconView.visibility = GONE
        // An applet image: a path in its package or a finfile:// path.
        val imageFile = appConfig.getLocalFile(context, image)
        if (image.isNotEmpty() && imageFile.isFile) {
            iconView.setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
            iconView.visibility = VISIBLE
        } else if (icon == "loading") {
            loadingView.visibility = VISIBLE
            loadingView.startLoading()
        } else if (icon != "none") {
            iconView.setImageDrawable(GradientDrawable().apply {
                // "error" draws a rectangle in the red-dot color; "success" and any other value
                // draw a circle in the selected-tab color.
                shape = if (icon == "error") GradientDrawable.RECTANGLE else GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, if (icon == "error") R.color.page_red_dot else R.color.page_tab_selected_text_color))
            })
            iconView.visibility = VISIBLE
        }
        // Only a masked box takes the touches of the page under it.
        isClickable = json.optBoolean("mask")
        visibility = VISIBLE
        if (!isLoading) {
            // The default is 1500 ms; {"duration": 3000} hides the toast after 3 s.
            postDelayed(hideRunnable, json.optLong("duration", DEFAULT_DURATION))
        }
    }

    fun hide() {
        // Cancels the timer too, so hiding a toast early leaves no pending hide behind.
        removeCallbacks(hideRunnable)
        loadingView.stopLoading()
        // Clears the mask so the page takes touches again.
        isClickable = false
        visibility = GONE
    }

    /**
     * Only hides; the view stays usable for another show.
     */
    fun release() {
        hide()
    }

    private fun parse(params: String?): JSONObject {
        // Null or empty params give an empty object: no title and, for a toast, the success icon.
        if (params.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(params)
        } catch (e: JSONException) {
            // Text that is not JSON becomes the title, so showToast("Saved") works.
            JSONObject().put("title", params)
        }
    }

    private companion object {
        const val DEFAULT_DURATION = 1500L
    }
}
