package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

/**
 * Params of insertCamera (and of the native camera view): the camera component's id, the page it
 * sits on, its place in dp, and how the camera is opened.
 */
class CameraParams(
    val cameraId: String? = null,
    val webviewId: Int = 0,
    val position: Position = Position(null, null, null, null),
    /** "normal" or "scanCode". */
    val mode: String? = "normal",
    /** "back" or "front". */
    val devicePosition: String = "back",
    /** "auto", "on", "off" or "torch". */
    val flash: String = "auto",
    /** "low", "medium" or "high". */
    val resolution: String = "medium"
) {
    /**
     * True only for exactly "scanCode". A null mode or any other text counts as normal.
     */
    val isScanCodeMode: Boolean
        get() = mode == "scanCode"
}
