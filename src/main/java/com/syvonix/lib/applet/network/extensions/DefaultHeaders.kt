package com.syvonix.lib.applet.network.extensions

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.extensions.addCommonHeaders
import com.syvonix.lib.applet.filestore.ReportEventStoreManager
import okhttp3.OkHttpClient

/**
 * Every request of the client carries the SDK's common headers, with the key, fingerprint and
 * signing type of the store the applet came from (when that store is known).
 */
fun OkHttpClient.Builder.addDefaultHeaders(appConfig: AppConfig): OkHttpClient.Builder = addInterceptor { chain ->
    val apiUrl = ReportEventStoreManager.appletStore.get(appConfig.appId)?.apiUrl
    // Looked up on every request, so later requests see store changes. With no matching store, the
    // key, fingerprint and crypt type are passed as null.
    val storeConfig = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull { it.apiServer == apiUrl }
    val request = chain.request().newBuilder()
        .addCommonHeaders(storeConfig?.sdkKey, storeConfig?.fingerprint, storeConfig?.cryptType)
        .build()
    chain.proceed(request)
}
