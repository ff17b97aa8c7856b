/*
 * Forwards to JsonConverter for the shared HTTP client and for JSON object to string map
 * conversion.
 */
package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import org.json.JSONObject

object OkHttpUtil {

    @JvmStatic
    fun client(): OkHttpClient = JsonConverter.getHttpClient()

    @JvmStatic
    fun jsonToMap(json: JSONObject?): Map<String, String> = JsonConverter.jsonToMap(json)
}
