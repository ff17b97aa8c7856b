/*
 * Keeps ReportEvent items for one API URL in a line-per-item file under /reportevent/<apiUrl>,
 * matched by id, with a running count.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(context: Context, private val apiUrl: String) : FileListStore<ReportEvent>(context) {

    /**
     * Null means unknown. load and save set it to the list size, remove clears it, and addEvent
     * increments it only when it is already known.
     */
    private var eventCount: Int? = null

    fun addEvent(entity: ReportEvent) {
        eventCount = eventCount?.plus(1)
        super.append(entity)
    }

    override fun getPath(): String {
        return "/reportevent/$apiUrl"
    }

    override fun getId(entity: ReportEvent): String {
        return entity.id
    }

    override fun parseItem(content: String): ReportEvent? {
        return gson.fromJson(content, ReportEvent::class.java)
    }

    override fun remove(id: String) {
        eventCount = null
        super.remove(id)
    }

    override fun save(entity: List<ReportEvent>) {
        eventCount = entity.size
        super.save(entity)
    }

    override fun load(id: String): List<ReportEvent>? {
        val list = super.load(id)
        eventCount = list?.size
        return list
    }
}
