/*
 * Persists used applets as JSON items under "/usedapplet" through the CachedListStore base, with
 * each item identified by its id.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

internal class UsedAppletStore(context: Context) : CachedListStore<UsedApplet>(context) {

    override fun getPath(): String {
        return "/usedapplet"
    }

    override fun parseItem(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    override fun getId(entity: UsedApplet): String {
        return entity.id
    }

    fun recordApplet(applet: FinApplet) {
        // Only the applet's id, last-use time and use count are kept.
        upsert(UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed))
    }

}
