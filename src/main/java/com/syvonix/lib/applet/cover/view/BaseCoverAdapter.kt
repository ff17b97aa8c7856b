package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * What every cover shares: it is tagged with its viewId, placed in its parent by position (dp) and
 * drawn with its style; the subclass adds its content and applies the rest of the params.
 */
abstract class BaseCoverAdapter(
    val context: Context,
    val cover: Cover<out BaseCoverAdapter>,
    private val coverView: FrameLayout
) {

    abstract fun addContentView(contentView: FrameLayout)

    abstract fun applyCoverParams(coverParams: CoverParams)

    /**
     * Puts the cover into the parent cover when the parent is one, else into the parent layout.
     */
    fun bind(parent: FrameLayout, coverParams: CoverParams) {
        cover.coverParams = coverParams
        coverView.tag = coverParams.viewId
        addContentView(cover.contentView)
        val parentCover = cover.parentCover
        if (parentCover != null) {
            parentCover.attachChild(cover)
        } else {
            parent.addView(coverView)
        }
        // Runs after attaching, so the FrameLayout params the parent gave the view are reused and
        // adjusted.
        apply(coverParams)
    }

    fun updateCoverParams(coverParams: CoverParams) {
        cover.coverParams = coverParams
        apply(coverParams)
    }

    private fun apply(coverParams: CoverParams) {
        // New 0x0 params are used when the view has none or they are not FrameLayout params.
        val layoutParams = (coverView.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(0, 0)
        // Without a position, earlier size and margins are kept; a position with a missing field
        // sets that field to 0.
        coverParams.position?.let {
            layoutParams.width = (it.width ?: 0f).dpToPixels(context)
            layoutParams.height = (it.height ?: 0f).dpToPixels(context)
            layoutParams.leftMargin = (it.left ?: 0f).dpToPixels(context)
            layoutParams.topMargin = (it.top ?: 0f).dpToPixels(context)
        }
        coverView.layoutParams = layoutParams
        coverParams.style?.let { style ->
            coverView.background = GradientDrawable().apply {
                // No bgColor gives a transparent background.
                setColor(if (style.bgColor == null) 0 else ColorUtils.parseColor(style.bgColor))
                cornerRadius = (style.borderRadius ?: 0f).dpToPixels(context).toFloat()
                val borderWidth = (style.borderWidth ?: 0f).dpToPixels(context)
                // A border is drawn only when its width is at least one pixel after conversion.
                if (borderWidth > 0) {
                    setStroke(borderWidth, ColorUtils.parseColor(style.borderColor))
                }
            }
            // A style without opacity, rotation or scale resets each to its neutral value, while
            // no style at all leaves them unchanged.
            coverView.alpha = style.opacity ?: 1f
            coverView.rotation = style.rotate ?: 0f
            coverView.scaleX = style.scaleX ?: 1f
            coverView.scaleY = style.scaleY ?: 1f
        }
        // The subclass applies its own params last, after the shared layout and style.
        applyCoverParams(coverParams)
    }
}
