package com.syvonix.lib.applet.model

/**
 * Params of showNativeView/updateNativeView: the view's id and type, its place on the page in dp,
 * and the type's own params.
 */
data class ShowNativeViewParams(
    val nativeViewId: String,
    val type: String?,
    val style: Style?,
    val params: Map<String, Any>?
) {
    /**
     * Width and height come first here, unlike Position. Any side may be null when left out.
     */
    data class Style(
        val width: Float?,
        val height: Float?,
        val top: Float?,
        val left: Float?
    )
}
