package com.syvonix.lib.applet.client

import java.io.Serializable

/**
 * One applet store server the SDK talks to: its key and secret, the api and APM servers, the
 * signing/encryption type ("MD5" or "SM") and the name its files are kept under.
 */
data class FinStoreConfig @JvmOverloads constructor(
    val sdkKey: String,
    val sdkSecret: String,
    val apiServer: String,
    val apmServer: String = apiServer,
    val apiPrefix: String = "/api/v1/mop/",
    val fingerprint: String? = null,
    val cryptType: String = "MD5",
    val encryptServerData: Boolean = false,
    val storeName: String = apiServer.replace(Regex("[^A-Za-z0-9.-]"), "_")
) : Serializable
