/*
 * Turns a file result into a bitmap result. A ready file's path goes to the given disk loader. A
 * load failure, or a file that is missing by then, reports bitmap failure.
 */
package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * 文件就绪后，再从磁盘按Bitmap加载
 */
class BitmapFileCallback(private val loadFromDisk: (String, () -> Unit) -> Unit, private val callback: BitmapCallback):FileCallback {
    override fun onLoadFailure() {
        callback.onLoadFailure()
    }

    override fun onLoadSuccess(r: File) {
        loadFromDisk(r.absolutePath) {
            callback.onLoadFailure()
        }
    }
}
