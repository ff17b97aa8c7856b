/*
 * Fronts the file store with a key-to-entity map filled by put and by the first get. remove stores
 * null, which getOrPut treats as absent, so the next get rereads disk.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context

abstract class MemoryCache<T>(context: Context): EntityFileStore<T>(context) {

    private val cacheMap = HashMap<String, T?>()

    override fun put(entity: T) {
        cacheMap[getKey(entity)] = entity
        super.put(entity)
    }

    override fun remove(id: String) {
        cacheMap[id] = null
        super.remove(id)
    }

    override fun clear() {
        cacheMap.clear()
        super.clear()
    }

    override fun get(id: String): T? {
        return cacheMap.getOrPut(id) {
            super.get(id)
        }
    }
}
