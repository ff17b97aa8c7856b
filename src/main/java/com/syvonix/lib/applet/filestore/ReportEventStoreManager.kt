/*
 * Holds file-backed stores built from FinAppClient's application, which must be set before any
 * first access: one per organ id and one per server address, each created once and then reused
 * from its map, plus three single stores built lazily on first use.
 */
package com.syvonix.lib.applet.filestore

import com.syvonix.lib.applet.client.FinAppClient

internal object ReportEventStoreManager {
    private val organStores = LinkedHashMap<String, DomainCrtStore>()
    private val apiServerStores = LinkedHashMap<String, ReportEventStore>()

    val appletStore: AppletStore by lazy { AppletStore(FinAppClient.application!!) }
    val usedAppletStore: UsedAppletStore by lazy { UsedAppletStore(FinAppClient.application!!) }
    val renderingCacheStore: RenderingCacheStore by lazy { RenderingCacheStore(FinAppClient.application!!) }

    fun getOrganStore(organId: String): DomainCrtStore {
        return organStores.getOrPut(organId) {
            DomainCrtStore(FinAppClient.application!!, organId)
        }
    }

    fun getApiServerStore(apiUrl: String): ReportEventStore {
        // Stores are keyed by the server address without its scheme
        val key = apiUrl.removePrefix("https://").removePrefix("http://")
        return apiServerStores.getOrPut(key) {
            ReportEventStore(FinAppClient.application!!, key)
        }
    }

}
