/*
 * Reports whether the format string is exactly "png", compared case-sensitively.
 */
package com.syvonix.lib.applet.canvas.draw


internal class IsPngPredicate(private val format: String) : Function0<Boolean> {

    override fun invoke(): Boolean {
        return isPng()
    }

    fun isPng(): Boolean {
        return format == "png"
    }
}
