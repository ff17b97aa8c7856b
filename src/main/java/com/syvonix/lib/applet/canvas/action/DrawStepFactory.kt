/*
 * Builds a named DrawStep from its JSON argument array.
 */
package com.syvonix.lib.applet.canvas.action

import org.json.JSONArray

internal interface DrawStepFactory {
    fun create(name: String, data: JSONArray): DrawStep
}
