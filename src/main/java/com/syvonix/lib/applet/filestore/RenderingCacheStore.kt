/*
 * Keeps each RenderingCache record as its own encrypted JSON file under /renderingcache, named by
 * the record id, with no in-memory layer, so every get reads disk.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(context: Context) : EntityFileStore<RenderingCache>(context) {
    override fun getPath(): String {
        return "/renderingcache"
    }

    override fun getKey(entity: RenderingCache): String {
        return entity.id
    }

    override fun parseEntity(content: String): RenderingCache? {
        return gson.fromJson(content, RenderingCache::class.java)
    }
}
