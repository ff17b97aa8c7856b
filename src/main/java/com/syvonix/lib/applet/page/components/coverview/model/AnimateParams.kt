package com.syvonix.lib.applet.page.components.coverview.model

/**
 * Params of animateCoverView: the cover, the animation's length in ms and its end state.
 */
data class AnimateParams(
    val viewId: String?,
    val duration: Long,
    val finalStyle: CoverStyle?
)
