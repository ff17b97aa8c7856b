package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.style.StyleAction

/**
 * Free what a setStrokeStyle or setFillStyle step holds once the step is dropped.
 */
internal object ReleaseStrokeStyle : (StyleAction) -> Unit {
    override fun invoke(style: StyleAction) {
        style.dispose()
    }
}

/**
 * Does the same as ReleaseStrokeStyle, for steps made by setFillStyle.
 */
internal object ReleaseFillStyle : (StyleAction) -> Unit {
    override fun invoke(style: StyleAction) {
        style.dispose()
    }
}
