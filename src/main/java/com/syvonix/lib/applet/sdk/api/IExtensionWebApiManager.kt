package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

/**
 * The host's own APIs for web-view components (web pages inside an applet), by API name.
 */
interface IExtensionWebApiManager {

    /**
     * Keyed by API name; these serve web-view components, not the applet service.
     */
    fun getRegisteredApis(): Map<String, IApi>

    fun registerApi(api: IApi)

    fun registerApis(apiList: List<IApi>)

    fun unregisterApi(api: IApi)

    fun unregisterApis(apiList: List<IApi>)
}
