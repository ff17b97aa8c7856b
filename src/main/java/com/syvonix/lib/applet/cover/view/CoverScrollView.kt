/*
 * A ScrollView that acts as a cover: it holds one FrameLayout content view that child covers are
 * added into, and leaves parameter binding to a CoverAdapter. The secondary constructor sets the
 * touch callback, records the parent as parentCover when that parent is itself a Cover, attaches
 * the content view and binds the adapter. The callback must be set before any touch arrives.
 * Touches are reported to the callback on dispatch and on each move, and a tap is reported on
 * release if the pointer stayed close to where it went down.
 */
package com.syvonix.lib.applet.cover.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

class CoverScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr), Cover<CoverAdapter> {

    override var parentCover: Cover<out CoverContent>? = null
    override lateinit var coverParams: CoverParams
    lateinit var callback: CoverTouchCallback
    override val coverAdapter: CoverAdapter = CoverAdapter(context, this, this)
    /**
     * Created on first access, which happens in the secondary constructor's addView call.
     */
    override val contentView: FrameLayout by lazy {
        FrameLayout(
            context
        )
    }

    private var tracking = false
    private var downEvent: MotionEvent? = null

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: CoverTouchCallback
    ) : this(context) {
        this.callback = callback
        // When the parent is not a Cover, parentCover stays null.
        if (parent is Cover<*>) {
            this.parentCover = parent as Cover<CoverContent>
        }

        addView(contentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        coverAdapter.bind(parent, coverParams)
    }

    /**
     * Children that are not Views are ignored. Each one goes into contentView at wrap-content
     * size, so the ScrollView keeps its single direct child.
     */
    override fun attachChild(child: Cover<out CoverContent>) {
        if (child !is View) return
        contentView.addView(child, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun updateParams(coverParams: CoverParams) {
        coverAdapter.updateCoverParams(coverParams)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The callback sees each non-null event before the ScrollView handles it.
        ev?.let { callback.onDispatchTouchEvent(this, ev) }
        return super.dispatchTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                // A copy is kept, as the framework reuses the event object it passes in.
                downEvent?.recycle()
                downEvent = MotionEvent.obtain(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                callback.onTouchMove(this, ev!!)
                val d = downEvent
                // Moving more than 10px away from the down position is no longer a tap
                if (d == null) {
                    tracking = false
                } else if (Math.abs(ev.x - d.x) > 10 || Math.abs(ev.y - d.y) > 10) {
                    tracking = false
                }
            }
            MotionEvent.ACTION_UP -> {
                // The tap is reported with the stored down event, so the callback gets the down
                // coordinates. tracking is not reset here; the next ACTION_DOWN sets it again.
                if (tracking) {
                    downEvent?.let {
                        callback.onCoverTouched(this, it)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> tracking = false
        }
        // Always returns the ScrollView's own result, so scrolling works whatever the callback
        // does.
        return super.onTouchEvent(ev)
    }

    interface CoverTouchCallback : Cover.CoverCallback {
        fun onDispatchTouchEvent(cover: Cover<out CoverContent>, ev: MotionEvent)
        fun onTouchMove(cover: Cover<out CoverContent>, ev: MotionEvent)
    }
}
