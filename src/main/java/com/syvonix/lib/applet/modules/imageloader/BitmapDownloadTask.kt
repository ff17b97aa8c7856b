package com.syvonix.lib.applet.modules.imageloader

/**
 * Each invoke makes a new callback object, so each run reports on its own.
 */
@Suppress("ktlint:function-naming")
internal class BitmapDownloadTask(
    private val loader: ImageLoader,
    private val url: String,
    val loadFromDisk: LoadFromDisk,
    val callback: BitmapCallback
) : Function0<Unit> {
    /**
     * Downloads the url and hands the result to BitmapDownloadCallback, which reads loadFromDisk and
     * callback from this object.
     */
    override fun invoke() = loader.download(url, BitmapDownloadCallback(this))
}
