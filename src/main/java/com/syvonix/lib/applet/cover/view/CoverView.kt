/*
 * A cover frame that shows text through its own CoverAdapter and turns a short tap into a
 * callback. The secondary constructor links it to a parent cover when the parent frame is one and
 * binds the adapter, and updateParams later pushes new params through the same adapter.
 * onTouchEvent keeps a copy of the down event and hands that copy to callback.onCoverTouched when
 * the gesture ends without moving too far.
 */
package com.syvonix.lib.applet.cover.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

/**
 * A cover that shows text and reports taps to its callback.
 */
class CoverView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), Cover<CoverAdapter> {
    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out BaseCoverAdapter>? = null
    lateinit var callback: Cover.CoverCallback

    /**
     * Property initialisers, including coverAdapter, run in the primary constructor first, so the
     * adapter exists when bind is called. callback must be set before any tap completes, and this
     * constructor sets it.
     */
    constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, callback: Cover.CoverCallback) : this(context) {
        this.callback = callback
        if (parent is Cover<*>) {
            parentCover = parent as Cover<BaseCoverAdapter>
        }
        coverAdapter.bind(parent, coverParams)
    }

    override fun attachChild(child: Cover<out BaseCoverAdapter>) {
        // Only children that are also views can be added, each sized to its content.
        if (child is View) {
            addView(child, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }

    private var isTracking = false
    private var downEvent: MotionEvent? = null

    override val coverAdapter: CoverAdapter = CoverAdapter(context, this, this)

    override val contentView: FrameLayout = this

    override fun updateParams(coverParams: CoverParams) {
        coverAdapter.updateCoverParams(coverParams)
    }

    /**
     * A tap counts only if the pointer stays within 10px of where it went down.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isTracking = true
                // A copy is kept, as the framework reuses the event object it passes in.
                downEvent?.recycle()
                downEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving more than 10px on either axis, or moving with no saved down event, ends
                // tracking for the rest of this gesture.
                if (downEvent == null || (abs(event.x - downEvent!!.x) > 10 || abs(event.y - downEvent!!.y) > 10)) {
                    isTracking = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                isTracking = false
            }
            MotionEvent.ACTION_UP -> {
                val currentEvent = downEvent
                // The callback receives the saved down event, not the up event.
                if (isTracking && currentEvent != null) {
                    callback.onCoverTouched(this, currentEvent)
                }
            }
        }
        // Every event is consumed so the view keeps getting the moves and the up of a gesture it
        // saw start.
        return true
    }
}
