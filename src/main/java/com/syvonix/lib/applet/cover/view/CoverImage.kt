package com.syvonix.lib.applet.cover.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

/**
 * A cover that shows an image (insertImageView), reports taps and the loaded image's size.
 */
@SuppressLint("ViewConstructor")
class CoverImage(
    context: Context,
    parent: FrameLayout,
    coverParams: CoverParams,
    private val listener: ImageCoverListener
) : FrameLayout(context), Cover<CoverImageAdapter> {

    interface ImageCoverListener : Cover.CoverCallback {
        fun onImageLoad(coverImage: CoverImage, width: Int, height: Int)
    }

    override lateinit var coverParams: CoverParams
    /**
     * Null when the parent layout is not a cover.
     */
    override var parentCover: Cover<out BaseCoverAdapter>? = (parent as? Cover<*>) as Cover<out BaseCoverAdapter>?
    override val contentView: FrameLayout = this
    /**
     * Must be declared above init, which binds through it; bind is also what sets coverParams.
     */
    override val coverAdapter: CoverImageAdapter = CoverImageAdapter(context, this)

    private var downEvent: MotionEvent? = null

    init {
        coverAdapter.bind(parent, coverParams)
    }

    override fun attachChild(child: Cover<out BaseCoverAdapter>) {
        if (child is View) {
            // Added as wrap-content; the child's bind then sets its size and margins from its
            // position.
            addView(child, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }

    override fun updateParams(params: CoverParams) {
        coverAdapter.updateCoverParams(params)
    }

    /**
     * Called by the adapter once the image is shown (0x0 when it failed to load).
     */
    fun setSize(width: Int, height: Int) {
        listener.onImageLoad(this, width, height)
    }

    /**
     * A tap is a press that does not move more than 10px; the down event is reported.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            // A copy is kept, because the system may reuse the original event after dispatch.
            MotionEvent.ACTION_DOWN -> downEvent = MotionEvent.obtain(event)
            MotionEvent.ACTION_MOVE -> downEvent?.let {
                // Example: moving 11px from the down point cancels the tap, while 10px does not.
                if (abs(event.x - it.x) > 10 || abs(event.y - it.y) > 10) {
                    downEvent = null
                }
            }
            MotionEvent.ACTION_CANCEL -> downEvent = null
            // The stored down event is reported, not the up event.
            MotionEvent.ACTION_UP -> downEvent?.let { listener.onCoverTouched(this, it) }
        }
        // Always consumes the event, so the rest of the gesture comes here.
        return true
    }
}
