package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The store server's envelope: errcode "OK" with data, or an error code and its message.
 */
data class ApiResponse<T>(
    val errcode: String? = null,
    val error: String? = null,
    val errMsg: String? = null,
    val data: T? = null
)

/**
 * Reads an error body of the server; null when it is blank or not the envelope.
 */
fun getResponseError(body: String?): ApiResponse<Any>? {
    if (body.isNullOrBlank()) return null
    return try {
        // Raw class, so data is left as Gson's generic maps, lists or primitives.
        gSon.fromJson<ApiResponse<Any>>(body, ApiResponse::class.java)
    } catch (e: Exception) {
        // Malformed JSON gives null, as a blank body does.
        null
    }
}

/**
 * Its own JVM name, since this and the function above would both compile to a static
 * getResponseError(String).
 */
@JvmName("responseErrorOf")
fun String?.getResponseError(): ApiResponse<Any>? = getResponseError(this)
