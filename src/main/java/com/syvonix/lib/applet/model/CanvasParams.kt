package com.syvonix.lib.applet.model

/**
 * Params of insertCanvas/updateCanvas/removeCanvas: the canvas id and its place on the page in dp.
 */
data class CanvasParams(val canvasId: String?, val position: Position) {

    /**
     * Any of these may be null when the page leaves it out.
     */
    data class Position(val left: Float?, val top: Float?, val width: Float?, val height: Float?)
}
