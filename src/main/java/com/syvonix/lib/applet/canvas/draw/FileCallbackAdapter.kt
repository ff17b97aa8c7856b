/*
 * Wraps a file callback as a Function1, passing each file straight through unchanged.
 */
package com.syvonix.lib.applet.canvas.draw

import java.io.File

internal class FileCallbackAdapter(private val callback: (File) -> Unit) : Function1<File, Unit> {

    override fun invoke(file: File) {
        onFile(file)
    }

    private fun onFile(file: File) {
        callback.invoke(file)
    }
}
