package com.syvonix.lib.applet.model

import org.json.JSONException
import org.json.JSONObject

/**
 * One call from the JS: the API name, its params as JSON text and the id of the JS callback.
 */
class Event @JvmOverloads constructor(
    val event: String?,
    val params: String?,
    val callbackId: String? = null
) {

    /**
     * The params as an object; missing or malformed params give an empty object.
     */
    val param: JSONObject by lazy {
        // Parsed on first read of param only. Later reads reuse that object.
        try {
            if (params.isNullOrBlank()) JSONObject() else JSONObject(params)
        } catch (e: JSONException) {
            // Malformed text such as "{" gives an empty object, so the call goes on without
            // params.
            JSONObject()
        }
    }

    override fun toString(): String = "Event(event=$event, params=$params, callbackId=$callbackId)"
}
