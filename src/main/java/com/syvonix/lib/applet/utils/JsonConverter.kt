package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.extensions.setCookieJar
import com.syvonix.lib.applet.extensions.sslSocketCompat
import com.syvonix.lib.applet.net.DomainCrtHostnameVerifier
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * JSON header and form objects as string maps, and the one HTTP client of the applet's own
 * requests (request, uploadFile, previews): 60 s timeouts, the shared cookie jar and the
 * certificate-pinning hostname verifier.
 */
object JsonConverter {

    /**
     * Built on first use and shared, so every call reuses one connection pool, one cookie jar and
     * one verifier.
     */
    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .hostnameVerifier(DomainCrtHostnameVerifier())
            .sslSocketCompat()
            .setCookieJar()
            .build()
    }

    @JvmStatic
    fun getHttpClient(): OkHttpClient = sharedClient

    @JvmStatic
    fun newCall(request: Request): Call = sharedClient.newCall(request)

    /** Each key with its value as text; a null object gives an empty map. */
    @JvmStatic
    fun jsonToMap(json: JSONObject?): Map<String, String> {
        // LinkedHashMap keeps the keys in the order the JSON object yields them.
        val map = LinkedHashMap<String, String>()
        json ?: return map
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // optString gives numbers, booleans and nested objects as their text.
            map[key] = json.optString(key)
        }
        return map
    }

    @JvmStatic
    fun toMap(json: JSONObject?): Map<String, String> = jsonToMap(json)
}

/**
 * Top-level shortcut for calls on the shared client.
 */
fun newCall(request: Request): Call = JsonConverter.newCall(request)
