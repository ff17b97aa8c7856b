/*
 * Lazily builds and caches two Retrofit instances that differ only in base path, v1 or v2 of the
 * mop API, both on the first store config's apiServer. Reads use double-checked locking on
 * volatile fields guarded by one shared lock. clear drops both instances, so the next obtain call
 * rebuilds them from the current FinAppClient config.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.extensions.addHttpLoggingInterceptor
import com.syvonix.lib.applet.extensions.setCookieJar
import com.syvonix.lib.applet.extensions.sslSocketCompat
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.api.HttpCall
import java.util.concurrent.TimeUnit

object RetrofitHolder {

    @Volatile
    private var apiRetrofit: Retrofit? = null

    @Volatile
    private var apiRetrofitV2: Retrofit? = null

    private val lock = Any()

    private val appConfig: FinAppConfig?
        get() = FinAppClient.finAppConfig

    fun obtainApiRetrofit(): Retrofit {
        // The second null check inside the lock stops two threads from each building an instance.
        return apiRetrofit ?: synchronized(lock) {
            apiRetrofit ?: createRetrofit(v2Api = false).also { apiRetrofit = it }
        }
    }

    fun obtainApiRetrofitV2(): Retrofit {
        return apiRetrofitV2 ?: synchronized(lock) {
            apiRetrofitV2 ?: createRetrofit(v2Api = true).also { apiRetrofitV2 = it }
        }
    }

    /**
     * StoreConfigInterceptor is added before GzipRequestInterceptor, so its header and URL
     * rewrites are applied before the body is compressed.
     */
    private fun createRetrofit(v2Api: Boolean): Retrofit {
        val builder = OkHttpClient.Builder().also {
            it.connectTimeout(30, TimeUnit.SECONDS)
            it.readTimeout(30, TimeUnit.SECONDS)
            it.writeTimeout(30, TimeUnit.SECONDS)
            it.addInterceptor(StoreConfigInterceptor())
            it.addInterceptor(GzipRequestInterceptor())
            it.addHttpLoggingInterceptor(appConfig?.isDebugMode ?: false)
            it.sslSocketCompat()
            it.setCookieJar()
        }
        val storeConfig = appConfig?.finStoreConfigs?.get(0)
        return Retrofit.Builder()
            .client(builder.build())
            .baseUrl(storeConfig?.apiServer + if (v2Api) "/api/v2/mop/" else "/api/v1/mop/")
            .addConverterFactory(GsonConverterFactory.create(gSon))
            .addCallAdapterFactory(HttpCall.AdapterFactory())
            .build()
    }

    /**
     * Only later obtain calls rebuild; Retrofit instances already handed out keep their old client
     * and base URL.
     */
    fun clear() {
        synchronized(lock) {
            apiRetrofit = null
            apiRetrofitV2 = null
        }
    }
}
