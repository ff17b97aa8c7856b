/*
 * View and TextView helpers: a cursor line and a line count computed from text layouts, a
 * reflective lookup of a Toolbar's navigation button, and delayed tasks remembered in a view tag.
 * postDelayWithRemember and cancelRememberedPostDelayed share the tag
 * AppletIds.rememberedRunnableTag, so each view holds at most one remembered pending task.
 * getTextLineCount picks one of two StaticLayout builders by API level.
 */
package com.syvonix.lib.applet.extensions

import android.annotation.TargetApi
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.syvonix.lib.applet.AppletIds

fun TextView.getCursorLine(): Int {
    val cursorPosition = selectionStart
    val layout = layout
    // Line numbers are 1-based, so an offset on the first line gives 1; when there is no selection
    // (-1), the result is -1.
    return if (cursorPosition == -1) -1 else layout.getLineForOffset(cursorPosition) + 1
}

/**
 * Builds the layout below API 23. It lays out the whole text at the given width and also uses that
 * width for ellipsizing.
 */
private fun TextView.createStaticLayout(width: Int): StaticLayout {
    return StaticLayout(
        text, 0, text.length, paint, width,
        Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra,
        includeFontPadding, ellipsize, width
    )
}

fun Toolbar.getNavigationButton(): ImageButton? =
    try {
        // "mNavButtonView" is the navigation button field of the Toolbar
        val field = Toolbar::class.java.getDeclaredField("mNavButtonView")
        field.isAccessible = true
        // A value that is not an ImageButton gives null; any reflection failure is logged and also
        // gives null.
        field.get(this) as? ImageButton
    } catch (e: Exception) {
        Log.e("View", "setNavigationButton", e)
        null
    }

fun View.cancelRememberedPostDelayed() {
    // Only a Runnable in the tag is cancelled; any other value in the tag is left untouched.
    val runnable = getTag(AppletIds.rememberedRunnableTag) as? Runnable
    if (runnable != null) {
        removeCallbacks(runnable)
        setTag(AppletIds.rememberedRunnableTag, null)
    }
}

fun View.postDelayWithRemember(delayMillis: Long, callback: Runnable) {
    // Cancelling first replaces any pending task, so two calls within the delay run only the
    // latest callback.
    cancelRememberedPostDelayed()
    val task = object : Runnable {
        override fun run() {
            // The tag is cleared before the callback runs. A callback that posts again through
            // postDelayWithRemember therefore keeps its new task instead of having it wiped.
            setTag(AppletIds.rememberedRunnableTag, null)
            callback.run()
        }
    }
    setTag(AppletIds.rememberedRunnableTag, task)
    postDelayed(task, delayMillis)
}

fun Toolbar.setNavigationButton(drawable: Drawable?) {
    // Sets the button's background, not its icon, and does nothing when the button cannot be
    // found.
    getNavigationButton()?.background = drawable
}

@TargetApi(Build.VERSION_CODES.M)
private fun TextView.createStaticLayoutApi23(width: Int): StaticLayout {

    // A maxLines of -1 means no limit and is passed as Integer.MAX_VALUE.
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .setMaxLines(if (maxLines == -1) Integer.MAX_VALUE else maxLines)
    // Justification mode is applied only from API 26 (O).
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) builder.setJustificationMode(justificationMode)
    // Ellipsizing is skipped when a key listener is set.
    if (ellipsize != null && keyListener == null) builder.setEllipsize(ellipsize)
        .setEllipsizedWidth(width)
    return builder.build()
}

fun View.isVisible(): Boolean {
    return this.visibility == View.VISIBLE
}

fun TextView.getTextLineCount(viewWidth: Int): Int {
    // The usable width excludes the compound padding; for example, a width of 300 with 20 padding
    // on each side is laid out at 260.
    val width = viewWidth - compoundPaddingLeft - compoundPaddingRight
    var staticLayout: StaticLayout
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        staticLayout = createStaticLayoutApi23(width)
    } else {
        staticLayout = createStaticLayout(width)
    }
    val lineCount = staticLayout.lineCount
    // The count is capped at maxLines; for example, 5 laid-out lines with maxLines 3 gives 3. A
    // height limit in pixels leaves maxLines at -1, which caps nothing.
    return if (maxLines in 0..lineCount) maxLines else lineCount
}
