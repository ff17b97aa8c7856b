/*
 * Keeps a name-to-handler table of extension APIs: each IApi is filed under every non-blank name
 * its apis() returns, and the batch methods loop over the single ones. When a name is registered
 * twice, it points at the api registered last.
 */
package com.syvonix.lib.applet.api.manager

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager

internal class ExtensionApiManagerImpl : IExtensionApiManager {

    private val apiMap by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        mutableMapOf<String, IApi>()
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        // Returns the live map rather than a copy, so later registrations and removals show
        // through it.
        return apiMap
    }

    override fun registerApi(api: IApi) {
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }

        apis.forEach {
            if (!it.isNullOrBlank()) {
                apiMap[it] = api
            }
        }
    }

    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) {
            return
        }

        apiList.forEach {
            registerApi(it)
        }
    }

    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) {
            return
        }

        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }

        apis.forEach {
            // Removes the name whatever api it currently maps to.
            apiMap.remove(it)
        }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) {
            return
        }

        apiList.forEach {
            unregisterApi(it)
        }
    }
}
