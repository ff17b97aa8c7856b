package com.syvonix.lib.applet.modules.swipeback

import android.app.Activity
import android.view.ViewGroup
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Joins a page's swipe-back to the container: while swiping, the page below follows with a
 * parallax; a finished swipe goes back one page, or closes the applet when the page says a
 * swipe-back closes it.
 */
class SwipeBackHelper(private val layout: SwipeBackLayout) : SwipeBackLayout.SwipeListener {

    override fun onSwipe(percent: Float) {
        val below = pageBelow() ?: return
        // At percent 0 or 1 the page below sits in place. Otherwise it trails to the left: at
        // width 1000 and percent 0.5 it is at -(1 - 0.5) * 1000 * 0.3 = -150 px.
        below.translationX = if (percent <= 0f || percent >= 1f) 0f else -(1f - percent) * layout.width * PARALLAX
    }

    override fun onSwipeFinished() {
        // The page below is reset before going back, so a page that stays is not left shifted.
        pageBelow()?.translationX = 0f
        val activity = layout.context as? Activity ?: return
        if (layout.isSwipeBackCloseApplet() && activity is FinAppHomeActivity) {
            activity.onNavigationBarCloseButtonClicked()
        } else {
            @Suppress("DEPRECATION")
            activity.onBackPressed()
        }
    }

    /**
     * Walks down from the sibling just under this layout, skipping views that are not a
     * SwipeBackLayout. Returns null when the layout has no ViewGroup parent.
     */
    private fun pageBelow(): SwipeBackLayout? {
        val parent = layout.parent as? ViewGroup ?: return null
        val index = parent.indexOfChild(layout)
        for (i in index - 1 downTo 0) {
            val child = parent.getChildAt(i)
            if (child is SwipeBackLayout) return child
        }
        return null
    }

    private companion object {
        const val PARALLAX = 0.3f
    }
}
