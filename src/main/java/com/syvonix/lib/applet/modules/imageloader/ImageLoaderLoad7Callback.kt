package com.syvonix.lib.applet.modules.imageloader

import java.io.File

@Suppress("ktlint:file-name")
internal class ImageLoaderLoad7Callback(private val outer: ImageLoaderLoad7) :
    FileCallback {
    /**
     * The saved file's absolute path goes to load5; if that step fails, callback gets
     * onLoadFailure.
     */
    override fun onLoadSuccess(r: File) = outer.load5.invoke(
        r.absolutePath
    ) {
        outer.callback.onLoadFailure()
    }
    override fun onLoadFailure() = outer.callback.onLoadFailure()
}
