package com.syvonix.lib.applet.filestore

import android.content.Context

/**
 * Keeps the last saved or loaded list in memory; the id passed to load is ignored once something
 * is cached.
 */
abstract class CachedListStore<T>(context: Context) : FileListStore<T>(context) {
    private var cachedList: List<T>? = null

    override fun remove(id: String) {
        // Dropping the cache forces the next load to read the file again.
        cachedList = null
        super.remove(id)
    }

    override fun append(entity: T) {
        // The appended line is in the file only, so the next load reads the file again.
        cachedList = null
        super.append(entity)
    }

    override fun save(entity: List<T>) {
        cachedList = entity
        super.save(entity)
    }

    override fun load(id: String): List<T>? {
        return cachedList ?: super.load(id).also {
            cachedList = it
        }
    }
}
