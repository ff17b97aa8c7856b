package com.syvonix.lib.applet.page.components.coverview.model

/**
 * Params of insert/update TextView, ImageView and ScrollView covers. Without parentId, fixed
 * selects the layer that does not scroll with the page.
 */
data class CoverParams(
    val viewId: String?,
    val parentId: String?,
    val fixed: Boolean?,
    val position: Position?,
    val style: CoverStyle?,
    val label: Label?,
    val url: String?
) {
    /**
     * Text and font settings of a TextView cover; any field may be absent.
     */
    data class Label(
        val content: String?,
        val color: String?,
        val fontSize: Float?,
        val fontWeight: String?,
        val textAlign: String?,
        val lineHeight: Double?,
        val letterSpacing: Float?,
        val whiteSpace: String?
    )
}
