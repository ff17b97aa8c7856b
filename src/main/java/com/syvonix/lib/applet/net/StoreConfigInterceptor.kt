/*
 * Rewrites each outgoing request from a store config passed in the fin-applet-store-config-json
 * header, and records failed responses. The header is parsed and always removed, and common
 * headers are added. When the chosen server URL parses, the request's scheme, host and port are
 * replaced with it while the path and query stay.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.extensions.addCommonHeaders
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.getResponseError

class StoreConfigInterceptor : Interceptor {

    private fun recordReport(config: FinStoreConfig?, response: Response) {
        val serverUrl = config?.apiServer ?: ""
        val url = response.request().url().url().toString()
        // Failures of the APM data-report endpoint itself are not recorded.
        if (url.contains("runtime/data-report/apm/private")) {
            return
        }
        // Reads a clone of the bytes already buffered in the response source, so the body stays
        // unconsumed for the caller.
        val stringInBody = response.body()?.source()?.buffer()?.clone()?.readUtf8()
        // The server's errMsg is used when it is non-blank; otherwise the HTTP status message is
        // used.
        val errorMsg = getResponseError(stringInBody)?.errMsg?.takeUnless { it.isBlank() } ?: response.message()
        eventRecorder.recordAccessException("", "", 0, false, "", "", serverUrl, url, errorMsg ?: "", System.currentTimeMillis())
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val builder = oldRequest.newBuilder()
        val finStoreConfigJson = oldRequest.header("fin-applet-store-config-json")
        // A malformed header yields null, and the request then proceeds with default common
        // headers only.
        val storeConfig = try {
            gSon.fromJson(finStoreConfigJson, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        builder.removeHeader("fin-applet-store-config-json")

        val (requestBuilder, newConfig) = if (storeConfig == null) {
            builder.addCommonHeaders()
            Pair(builder, storeConfig)
        } else {
            val encodedPath = oldRequest.url().encodedPath()
            // APM report paths go to apmServer and all other paths to apiServer.
            val newBaseUrl = if (encodedPath.contains("runtime/data-report/apm/private")) {
                HttpUrl.parse(storeConfig.apmServer)
            } else {
                HttpUrl.parse(storeConfig.apiServer)
            }
            // If the server URL does not parse, the config's headers are still added but the URL
            // is left unchanged.
            if (newBaseUrl == null) {
                builder.addCommonHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
                Pair(builder, storeConfig)
            } else {
                val newUrl = oldRequest.url().newBuilder().also {
                    it.scheme(newBaseUrl.scheme())
                    it.host(newBaseUrl.host())
                    it.port(newBaseUrl.port())
                }.build()
                builder.let {
                    it.addCommonHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
                    it.url(newUrl)
                }
                Pair(builder, storeConfig)
            }
        }
        val newRequest = requestBuilder.build()
        val response = chain.proceed(newRequest)
        // Only codes outside 200 to 299 are reported; the response is returned unchanged in either
        // case.
        if (!response.isSuccessful) {
            recordReport(newConfig, response)
        }
        return response
    }

}
