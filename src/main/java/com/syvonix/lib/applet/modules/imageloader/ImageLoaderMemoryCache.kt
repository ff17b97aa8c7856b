package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bitmap memory cache sized in bytes, each entry counting its bitmap's byte count.
 */
internal class ImageLoaderMemoryCache(
    @Suppress("UNUSED_PARAMETER") owner: ImageLoaderMemoryCacheFactory,
    maxSize: Int
) : LruCache<String, Bitmap>(maxSize) {
    /**
     * maxSize is a byte budget. For example, a 100x100 ARGB_8888 bitmap counts 40,000.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
