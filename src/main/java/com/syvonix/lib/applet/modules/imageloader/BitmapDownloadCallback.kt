package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * The downloaded file's path goes to loadFromDisk; if that step fails, callback gets onLoadFailure.
 */
internal class BitmapDownloadCallback(private val outer: BitmapDownloadTask) : FileCallback {
    override fun onLoadSuccess(r: File) = outer.loadFromDisk.invoke(r.absolutePath) {
        outer.callback.onLoadFailure()
    }

    /**
     * A failed download and a failed read give callback the same onLoadFailure.
     */
    override fun onLoadFailure() = outer.callback.onLoadFailure()
}
