package com.syvonix.lib.applet.modules.imageloader

import java.io.File

@Suppress("ktlint:file-name")
internal class BitmapBase64Callback(private val outer: BitmapBase64Task) :
    FileCallback {
    /**
     * The saved file's absolute path goes to loadFromDisk; if that step fails, callback gets
     * onLoadFailure.
     */
    override fun onLoadSuccess(r: File) = outer.loadFromDisk.invoke(
        r.absolutePath
    ) {
        // Called when loadFromDisk cannot read the decoded file.
        outer.callback.onLoadFailure()
    }
    /**
     * A failed write reports the same failure as a failed read.
     */
    override fun onLoadFailure() = outer.callback.onLoadFailure()
}
