/*
 * Each invocation builds a new ImageLoaderMemoryCache, passing this factory and the loader's
 * getMemoryCacheMaxSize.
 */
package com.syvonix.lib.applet.modules.imageloader

@Suppress("ktlint:function-naming")
internal class ImageLoaderMemoryCacheFactory(
    private val loader: ImageLoader
) : Function0<ImageLoaderMemoryCache> {
    override fun invoke() = ImageLoaderMemoryCache(this, loader.getMemoryCacheMaxSize())
}
