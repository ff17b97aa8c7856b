/*
 * Renders a cover's label in a single TextView that fills the cover's content frame.
 * addContentView places the view, and applyCoverParams copies the label's text, wrapping, size,
 * letter spacing, alignment, colour and weight onto it before it calls applyLineSpacing last.
 * applyLineSpacing asks getMaxLineHeight how tall each line may be so the wrapped text fits inside
 * the cover's position box, and caps the requested line height to that.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.extensions.getTextLineCount
import com.syvonix.lib.applet.extensions.nullOrDefault
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * Shows the label of a cover as text.
 */
class CoverAdapter(
        context: Context,
        cover: Cover<CoverAdapter>,
        coverView: FrameLayout
) : BaseCoverAdapter(context, cover, coverView) {
    /**
     * Created lazily on first use; it starts as one line until applyCoverParams sets the wrapping
     * from the label.
     */
    private val textView: TextView by lazy { TextView(context).apply { maxLines = 1 } }

    override fun addContentView(contentView: FrameLayout) {
        contentView.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * A null or unknown textAlign falls back to START, the same as left.
     */
    private fun parseTextAlign(textAlign: String?): Int = when (textAlign) {
        "right" -> Gravity.END
        "left" -> Gravity.START
        "center" -> Gravity.CENTER_HORIZONTAL
        else -> Gravity.START
    }

    private fun applyLineSpacing(lineHeight: Double?) {
        // Fallback line spacing is turned off on P and later so glyphs from fallback fonts cannot
        // make a line taller than the height computed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setFallbackLineSpacing(false)
        }
        val spacingExtra = textView.lineSpacingExtra
        val spacingMultiplier = textView.lineSpacingMultiplier
        val fontHeight = textView.paint.getFontMetricsInt(null)
        // The requested line height in pixels, or 0 when the label gives none.
        val defaultLineHeight = lineHeight?.dpToPixels(context).nullToZero()
        val maxLineHeight = getMaxLineHeight()
        val lineHeightCap = maxLineHeight.nullOrDefault(defaultLineHeight)
        // Takes the smaller of the requested height and the cap: asking for 30px when each line
        // may only take 24px yields 24.
        val newLineHeight = when {
            defaultLineHeight > lineHeightCap -> {
                lineHeightCap
            }
            else -> {
                defaultLineHeight
            }
        }
        FinAppTrace.d("CoverViewAdapter", "newlineHeight: $newLineHeight, maxLineHeight: $lineHeightCap spacingExtra: $spacingExtra, lineSpacingMultiplier: $spacingMultiplier, fontHeight: $fontHeight")
        // Extra pixels added per line on top of the font's own height: a target of 24, multiplier
        // 1 and font height 20 give an add of 4. When add is 0 or negative the spacing is left
        // unchanged, so lines are never squeezed below the font height.
        val add = newLineHeight - spacingMultiplier * fontHeight
        if (add > 0) {
            FinAppTrace.d("CoverViewAdapter", "setLineSpacing add: $add, lineSpacingMultiplier: $spacingMultiplier")
            textView.setLineSpacing(add, spacingMultiplier)
        }
    }

    /**
     * Height available to each text line within the cover's size, or null if it can't be worked out.
     */
    private fun getMaxLineHeight(): Int? {
        cover.coverParams.position?.apply {
            val newWidth = width.nullToZero().dpToPixels(context)
            val newHeight = height.nullToZero().dpToPixels(context)
            // A box under one pixel in either direction gives no usable height, so no cap applies.
            if (newWidth < 1 || newHeight < 1) {
                return null
            }
            val top = textView.paddingTop
            val bottom = textView.paddingBottom
            // Counts lines for the current text, size and typeface at the box width, which is why
            // applyCoverParams sets those before calling applyLineSpacing.
            val lineCount = textView.getTextLineCount(newWidth)
            FinAppTrace.d("CoverViewAdapter", "getMaxLineHeight lineCount: $lineCount")

            lineCount.takeIf { it >= 1 } ?: return null
            // Integer division splits the inner height evenly: 100px tall with 4px padding top and
            // bottom and 3 lines gives 30. Padding larger than the box makes the result negative,
            // which becomes null.
            return ((newHeight - top - bottom) / lineCount).takeIf { it >= 0 }
        }
        return null
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        // With font padding off, line height comes only from the font metrics and the spacing set
        // in applyLineSpacing.
        textView.includeFontPadding = false
        cover.coverParams.label?.let { label ->
            textView.text = label.content ?: ""
            if (label.whiteSpace == "nowrap") {
                textView.isSingleLine = true
                textView.maxLines = 1
            } else {
                textView.isSingleLine = false
                textView.maxLines = Int.MAX_VALUE
            }
            // The setter takes the size in scaled pixels, while the getter read below returns it
            // in pixels.
            textView.textSize = label.fontSize.nullToZero().toFloat()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && textView.textSize > 0F) {
                // Letter spacing is in ems, so the label's value is divided by the pixel text
                // size: 2 with a 32px text size gives 0.0625.
                textView.letterSpacing = label.letterSpacing.nullToZero().toFloat() / textView.textSize
            }
            val gravity = parseTextAlign(label.textAlign)
            textView.gravity = gravity
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
            textView.setTextColor(ColorUtils.parseColor(label.color))
            textView.typeface = if (label.fontWeight == "bold") Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            applyLineSpacing(label.lineHeight)
        }
    }
}
