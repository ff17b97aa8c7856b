/*
 * Maps each non-blank name that an IApi returns from apis() to that IApi. One object can therefore
 * serve several names, and a later registration of a name replaces the earlier one. Unregistering
 * removes every name the object lists.
 */
package com.syvonix.lib.applet.api.manager

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

class ExtensionWebApiRegistry : IExtensionWebApiManager {

    private val apiMapLazy = lazy { mutableMapOf<String, IApi>() }

    override fun registerApi(api: IApi) {
        api.apis()?.takeIf { it.isNotEmpty() }?.also {
            it.forEach { name ->
                if (!name.isNullOrBlank()) {
                    apiMap[name] = api
                }
            }
        }
    }

    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) return
        api.apis()?.takeIf { it.isNotEmpty() }?.also {
            it.forEach { name ->
                apiMap.remove(name)
            }
        }
    }

    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) return
        apiList.forEach { registerApi(it) }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) return
        apiList.forEach { unregisterApi(it) }
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        // Returns the live backing map, not a copy.
        return apiMap
    }

    private val apiMap by apiMapLazy
}
