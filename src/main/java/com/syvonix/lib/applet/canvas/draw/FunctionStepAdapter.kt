/*
 * Turns a (method, data) function into a DrawStepFactory and stamps each created step with the
 * method name, so the function need not set it.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.action.DrawStep
import com.syvonix.lib.applet.canvas.action.DrawStepFactory
import org.json.JSONArray

internal class FunctionStepAdapter internal constructor(private val function: (String, JSONArray) -> DrawStep) :
    DrawStepFactory {

    override fun create(method: String, data: JSONArray): DrawStep {
        val step = function(method, data)
        step.name = method
        return step
    }
}
