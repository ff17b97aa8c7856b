/*
 * Keeps each applet record as its own encrypted JSON file under /applet, named by its id, with
 * reads served from an in-memory map first.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletStore(context: Context): MemoryCache<FinApplet>(context) {
    override fun getPath(): String {
        return "/applet"
    }

    override fun getKey(entity: FinApplet): String {
        return entity.id
    }

    override fun parseEntity(content: String): FinApplet? {
        return gson.fromJson(content, FinApplet::class.java)
    }
}
