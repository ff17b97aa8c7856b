package com.syvonix.lib.applet.model

import android.view.SurfaceView

/**
 * A WebRTC video stream as the engine hands it to the page: the surface it renders on and the
 * insert/update params (position in dp; none means the whole container).
 */
class WebRTCVideo(val surfaceView: SurfaceView, val params: Params) {

    /**
     * Uses the model Position, whose four sides are never null.
     */
    data class Params(val position: Position?)
}
