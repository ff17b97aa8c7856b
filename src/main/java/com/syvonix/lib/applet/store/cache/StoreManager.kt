package com.syvonix.lib.applet.store.cache

import com.syvonix.lib.applet.filestore.RenderingCacheStore
import com.syvonix.lib.applet.filestore.ReportEventStoreManager

/**
 * The applet process's way to the file stores.
 */
object StoreManager {
    /**
     * The rendering cache store is the one ReportEventStoreManager holds.
     */
    fun getRenderingCacheStore(): RenderingCacheStore = ReportEventStoreManager.renderingCacheStore
}
