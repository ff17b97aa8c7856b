/*
 * A deferred task whose invocation only reports onLoadFailure to the callback.
 */
package com.syvonix.lib.applet.modules.imageloader

@Suppress("ktlint:function-naming")
internal class BitmapFailTask(
    private val callback: BitmapCallback
) : Function0<Unit> {
    override fun invoke() = callback.onLoadFailure()
}
