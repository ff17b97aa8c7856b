/*
 * Holds an organization's DomainCrt records in one line-per-record file under
 * /domaincrt/<organId>, matched by domain and cached in memory after a save or load.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, private val organId: String) : CachedListStore<DomainCrt>(context) {
    override fun getPath(): String {
        return "/domaincrt/$organId"
    }

    override fun getId(entity: DomainCrt): String {
        return entity.domain
    }

    override fun parseItem(content: String): DomainCrt? {
        return gson.fromJson(content, DomainCrt::class.java)
    }
}
