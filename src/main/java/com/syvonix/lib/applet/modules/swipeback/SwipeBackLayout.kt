/*
 * Moves the content view's translationX with a finger dragged right from the left edge, then
 * animates it out or back on release. Both touch entry points pass every event to track, which
 * keeps the gesture state: tracking, dragging, the down point and the velocity tracker. Once
 * dragging turns true, the intercept call returns true and the children lose the rest of the
 * stream. moveTo is the only place that sets the translation and reports the fraction to
 * listeners, both while dragging and on each animation frame. While a settle animation runs, no
 * new gesture can start.
 */
package com.syvonix.lib.applet.modules.swipeback

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.syvonix.lib.applet.extensions.dipToPx
import kotlin.math.abs

/**
 * Holds a content view that follows a rightward swipe started at the left edge. Released past a
 * third of the width (or flung right) the content slides out and the listeners are told the swipe
 * finished; otherwise it slides back.
 */
open class SwipeBackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface SwipeListener {
        /** percent: how far the content is swiped, 0 (in place) to 1 (out). */
        fun onSwipe(percent: Float)

        fun onSwipeFinished()
    }

    /** Lets the owner take a starting swipe for itself (onIntercept) instead of swiping back. */
    interface SwipeBackInterceptCallback {
        fun shouldIntercept(): Boolean
        fun onIntercept()
    }

    /**
     * Without a content view canSwipeBack is false and no gesture is tracked.
     */
    private var contentView: View? = null
    private var enableGesture = true
    /**
     * Holds each listener once, because addSwipeListener skips duplicates.
     */
    private val swipeListeners = ArrayList<SwipeListener>()
    private var interceptCallback: SwipeBackInterceptCallback? = null
    /**
     * Width in px of the strip at the left edge where a down can start a swipe.
     */
    private val edgeSize = dipToPx(24)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    /**
     * Obtained only for a down that starts tracking, and recycled at up or cancel and at the next
     * down.
     */
    private var velocityTracker: VelocityTracker? = null
    private var tracking = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Non-null while a settle animation runs; a down in that time does not start tracking.
     */
    private var animator: ValueAnimator? = null

    fun setContentView(view: View) {
        contentView = view
    }

    fun addSwipeListener(listener: SwipeListener) {
        if (!swipeListeners.contains(listener)) swipeListeners.add(listener)
    }

    fun removeSwipeListener(listener: SwipeListener) {
        swipeListeners.remove(listener)
    }

    fun setSwipeBackInterceptCallback(callback: SwipeBackInterceptCallback?) {
        interceptCallback = callback
    }

    open fun setEnableGesture(enableGesture: Boolean) {
        this.enableGesture = enableGesture
    }

    open fun canSwipeBack(): Boolean = enableGesture && contentView != null

    /** True when swiping this page back closes the whole applet rather than one page. */
    open fun isSwipeBackCloseApplet(): Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        return tracking || dragging
    }

    private fun track(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                // All three conditions must hold, so a down outside the edge leaves the whole
                // stream to the children.
                tracking = ev.x <= edgeSize && animator == null && canSwipeBack()
                velocityTracker?.recycle()
                velocityTracker = if (tracking) VelocityTracker.obtain() else null
                velocityTracker?.addMovement(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return
                velocityTracker?.addMovement(ev)
                val dx = ev.x - downX
                if (!dragging) {
                    // Gives up when the finger has moved more than the slop vertically and more
                    // vertically than rightward; for example dy 30 against dx 10 ends tracking
                    // until the next down.
                    if (abs(ev.y - downY) > touchSlop && abs(ev.y - downY) > dx) {
                        tracking = false
                        return
                    }
                    // Leftward or small moves (dx up to touchSlop) neither start nor abandon the
                    // drag, and the next move is checked again.
                    if (dx <= touchSlop) return
                    val callback = interceptCallback
                    // Asked once, at the moment the drag would start; if the callback takes the
                    // gesture, tracking stops before any translation happens.
                    if (callback != null && callback.shouldIntercept()) {
                        tracking = false
                        callback.onIntercept()
                        return
                    }
                    dragging = true
                    // Keeps ancestors from taking the stream away mid-drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Subtracting the slop makes the content start at 0 rather than jump: with
                // touchSlop 16 px, a finger 50 px right of the down point moves it 34 px.
                moveTo((dx - touchSlop).coerceIn(0f, width.toFloat()))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val tracker = velocityTracker
                    tracker?.addMovement(ev)
                    // Units of 1000 give px per second, the same unit as the minimum fling
                    // velocity it is compared with.
                    tracker?.computeCurrentVelocity(1000)
                    val velocityX = tracker?.xVelocity ?: 0f
                    val x = contentView?.translationX ?: 0f
                    // A cancel always slides back. With width 1080 the content finishes past 324
                    // px; a rightward fling faster than four times the minimum fling velocity also
                    // finishes, while a leftward (negative) velocity never counts.
                    val finish = ev.actionMasked == MotionEvent.ACTION_UP &&
                            (x > width * THRESHOLD || velocityX > minFlingVelocity * FLING_FACTOR)
                    settle(finish)
                }
                // Reset after every up or cancel, dragging or not, so the next stream starts
                // clean.
                tracking = false
                dragging = false
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
    }

    private fun moveTo(x: Float) {
        contentView?.translationX = x
        // A zero width reports 0 instead of dividing by zero.
        val percent = if (width > 0) x / width else 0f
        // Iterates a copy, so a listener may add or remove listeners while being told.
        for (listener in ArrayList(swipeListeners)) listener.onSwipe(percent)
    }

    private fun settle(finish: Boolean) {
        val start = contentView?.translationX ?: 0f
        val end = if (finish) width.toFloat() else 0f
        animator = ValueAnimator.ofFloat(start, end).apply {
            duration = SETTLE_DURATION
            // Each frame goes through moveTo, so listeners see the percent run to 1 or back to 0.
            addUpdateListener { moveTo(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Cleared before the listeners run, so downs are tracked again from this
                    // point.
                    animator = null
                    if (finish) {
                        for (listener in ArrayList(swipeListeners)) listener.onSwipeFinished()
                        // A page that stays (e.g. the applet only moved to the back) is shown
                        // again; a page that was removed is gone before this runs.
                        post { moveTo(0f) }
                    }
                }
            })
            start()
        }
    }

    private companion object {
        const val THRESHOLD = 0.3f
        const val FLING_FACTOR = 4
        const val SETTLE_DURATION = 200L
    }
}
