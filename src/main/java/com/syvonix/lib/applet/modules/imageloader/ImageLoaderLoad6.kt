package com.syvonix.lib.applet.modules.imageloader

@Suppress("ktlint:function-naming")
internal class ImageLoaderLoad6(
    private val loader: ImageLoader,
    private val url: String,
    val load5: ImageLoaderLoad5,
    val callback: BitmapCallback
) : Function0<Unit> {
    /**
     * Downloads the url and hands the result to ImageLoaderLoad6Callback, which reads load5 and
     * callback from this object.
     */
    override fun invoke() = loader.download(url, ImageLoaderLoad6Callback(this))
}
