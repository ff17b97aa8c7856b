package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.inner.InnerApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event

/**
 * Routes the calls of the web content a page shows (the web-view component) to their APIs:
 * "invokeMiniProgramAPI", which serves the applet-side names and the web extension APIs the host
 * registered with the client. The answer goes back to the web content's JS.
 */
class WebApisManager(activity: FinAppHomeActivity) : ApiRouter(activity) {

    init {
        // distinct keeps one entry per API that registered several names, so InnerApi gets each
        // API once.
        val webApis = FinAppClient.extensionWebApiManager.getRegisteredApis().values.distinct()
        registry.register(listOf(InnerApi(activity, webApis, ContainerApiListener(activity))))
    }

    fun invokeApi(event: Event, bridge: IBridge) {
        // true: the answer goes back through IBridge.webCallback to the page's web content.
        registry.invoke(event, bridge, true)
    }
}
