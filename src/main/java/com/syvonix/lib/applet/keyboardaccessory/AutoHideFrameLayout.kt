/*
 * Frame container that sets its own visibility from its children: adding any non-null child makes
 * it VISIBLE, and removing a child sets it GONE when the layout then reports no children. All of
 * this runs in the hierarchy listener installed at construction.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class AutoHideFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                showIfNonNull(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }
        })
    }

    private fun hideIfEmpty() {
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

    private fun showIfNonNull(view: View?) {
        if (view == null) {
            return
        }

        visibility = View.VISIBLE
    }
}
