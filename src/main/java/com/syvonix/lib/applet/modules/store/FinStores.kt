package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.gray.GrayVersionManager

/**
 * One [FinStore] for each store server of the config, found by its api server.
 */
class FinStores(application: Application, finAppConfig: FinAppConfig) {

    private val stores: List<FinStore>

    init {
        GrayVersionManager.addDeviceInfo()
        stores = finAppConfig.finStoreConfigs.map { FinStore(application, finAppConfig, it) }
    }

    fun storeList(): List<FinStore> = stores

    /**
     * Only an exact match on the api server finds a store. If two configs share a server, the
     * first one is returned.
     */
    fun findStore(apiServer: String?): FinStore? = stores.firstOrNull { it.getFinStoreConfig().apiServer == apiServer }

    /**
     * The first configured store is the default. With no store configs this returns an empty
     * string, not null.
     */
    fun defaultApiServer(): String = stores.firstOrNull()?.getFinStoreConfig()?.apiServer.orEmpty()
}
