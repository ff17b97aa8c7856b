/*
 * Contract shared by cover views: each holds its CoverParams, an optional enclosing parent cover,
 * a FrameLayout for content and a typed adapter. Params change through updateParams, and touches
 * go to a CoverCallback.
 */
package com.syvonix.lib.applet.cover.view

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

interface Cover<T : BaseCoverAdapter> {
    var coverParams: CoverParams
    val parentCover: Cover<out BaseCoverAdapter>?
    val contentView: FrameLayout
    val coverAdapter: T

    /**
     * Adds a cover that this cover encloses as its child.
     */
    fun attachChild(child: Cover<out BaseCoverAdapter>)
    fun updateParams(params: CoverParams)

    interface CoverCallback {
        fun onCoverTouched(cover: Cover<out BaseCoverAdapter>, event: MotionEvent)
    }
}
