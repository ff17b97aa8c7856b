/*
 * Wraps an error callback so each error's stack trace is printed before the callback receives it.
 */
package com.syvonix.lib.applet.canvas.draw


internal class ErrorCallbackAdapter(private val callback: (Throwable) -> Unit) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        onError(error)
    }

    private fun onError(error: Throwable) {
        error.printStackTrace()
        callback.invoke(error)
    }
}
