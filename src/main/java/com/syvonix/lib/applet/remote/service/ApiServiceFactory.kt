package com.syvonix.lib.applet.remote.service

import com.syvonix.lib.applet.net.RetrofitHolder

/**
 * Hands out the store api: the v1 api, and the v2 one whose answers come encrypted.
 */
object ApiServiceFactory {

    /**
     * Same as apiService: the v1 api.
     */
    fun create(): ApiService = apiService()

    fun apiService(): ApiService = RetrofitHolder.obtainApiRetrofit().create(ApiService::class.java)

    /**
     * Same interface over the v2 Retrofit, whose answers come encrypted.
     */
    fun encryptedApiService(): ApiService = RetrofitHolder.obtainApiRetrofitV2().create(ApiService::class.java)
}
