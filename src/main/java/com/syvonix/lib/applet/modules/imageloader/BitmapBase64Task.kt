/*
 * Extracts base64 data from the url and has the loader write it to a file; BitmapBase64Callback
 * then passes that file's path to loadFromDisk.
 */
package com.syvonix.lib.applet.modules.imageloader

import com.syvonix.lib.applet.utils.RemoteFileUtils

@Suppress("ktlint:function-naming")
internal class BitmapBase64Task(
    private val loader: ImageLoader,
    private val url: String,
    val loadFromDisk: LoadFromDisk,
    val callback: BitmapCallback
) : Function0<Unit> {
    override fun invoke() =
        loader.base64ToFile(RemoteFileUtils.extractBase64(url), BitmapBase64Callback(this))
}
