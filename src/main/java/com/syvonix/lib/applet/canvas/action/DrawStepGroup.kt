/*
 * A composite step that forwards start, draw and stop to each child step in list order; with an
 * empty list every call does nothing.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas

internal class DrawStepGroup(private val steps: List<DrawStep>) : DrawStep {
    /**
     * Starts empty and is not derived from the children's names.
     */
    override var name: String = ""

    override fun start() {
        steps.forEach {
            it.start()
        }
    }

    override fun stop() {
        steps.forEach {
            it.stop()
        }
    }

    override fun draw(canvas: Canvas) {
        steps.forEach {
            it.draw(canvas)
        }
    }


}
