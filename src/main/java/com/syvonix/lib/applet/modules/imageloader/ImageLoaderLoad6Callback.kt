package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * The downloaded file's path goes to load5; if that step fails, callback gets onLoadFailure.
 */
internal class ImageLoaderLoad6Callback(private val outer: ImageLoaderLoad6) : FileCallback {
    override fun onLoadSuccess(r: File) = outer.load5.invoke(r.absolutePath) {
        outer.callback.onLoadFailure()
    }

    override fun onLoadFailure() = outer.callback.onLoadFailure()
}
