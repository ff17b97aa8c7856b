package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.action.DrawStep

internal object StepListClearer : ((MutableList<DrawStep>) -> Unit) {

    override fun invoke(steps: MutableList<DrawStep>) {
        // Detach the steps from the list before notifying each of them.
        val list = ArrayList(steps)
        // The loop runs over the copy, so start() may change the original list without breaking
        // it.
        steps.clear()
        list.forEach { it.start() }
    }
}
