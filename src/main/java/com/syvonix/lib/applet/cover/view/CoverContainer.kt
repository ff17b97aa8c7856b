/*
 * Shows itself when a cover view is added and hides once it has no children left. A hierarchy
 * listener set at construction drives both changes. Adding a view that is not a cover leaves the
 * visibility as it was.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Container that becomes visible when a cover is added and hides once it has no children.
 */
class CoverContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                showForCover(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }
        })
    }

    private fun hideIfEmpty() {
        // Visibility only becomes GONE here; it returns to VISIBLE only when a Cover child is
        // added.
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

    private fun showForCover(child: View?) {
        if (child is Cover<*>) {
            visibility = View.VISIBLE
        }
    }
}
