package com.syvonix.lib.applet.modules.imageloader

import com.syvonix.lib.applet.utils.RemoteFileUtils

@Suppress("ktlint:function-naming")
internal class ImageLoaderLoad7(
    private val loader: ImageLoader,
    private val url: String,
    val load5: ImageLoaderLoad5,
    val callback: BitmapCallback
) : Function0<Unit> {
    /**
     * Only the base64 payload pulled out of the url is written to a file, so the url is never
     * fetched.
     */
    override fun invoke() =
        loader.base64ToFile(RemoteFileUtils.extractBase64(url), ImageLoaderLoad7Callback(this))
}
