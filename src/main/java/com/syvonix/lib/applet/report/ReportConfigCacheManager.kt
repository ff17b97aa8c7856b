/*
 * Keeps the reporting configuration as a JSON string in a persistent value and fetches it again
 * from the server when it is missing or stale. checkReportConfigCache is the entry point. It
 * parses the stored string and either passes it straight to the callback or calls
 * requestReportConfig. Both the success and error paths of that request write through
 * updateReportConfigCache and read back through loadReportConfigCache before notifying the
 * callback. Server values arrive in seconds and kilobytes and are stored in milliseconds and
 * bytes, together with the time they were cached.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.network.api.ApiCallback
import com.syvonix.lib.applet.network.api.HttpCall
import com.syvonix.lib.applet.network.api.HttpResponse
import com.syvonix.lib.applet.remote.service.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.PersistentValue

class ReportConfigCacheManager(
    private val application: Application,
    private val finStore: FinStore
) {

    private val finStoreConfig by lazy(finStore::getFinStoreConfig)

    private val deviceManager by lazy { DeviceManager(application) }

    /**
     * The key includes the API server, so each server keeps its own cached config. Unlike the lazy
     * finStoreConfig, this reads the store config as soon as the manager is constructed.
     */
    private val reportConfigCacheStore = PersistentValue(
        application, "${finStore.getFinStoreConfig().apiServer}_reportConfigCache", ""
    )

    /**
     * Reads and writes of this property go through reportConfigCacheStore's delegate methods.
     */
    private var reportConfigCacheString: String by reportConfigCacheStore

    /**
     * Fallback in server units: an interval of 43,200 seconds (12 hours) and a size threshold of
     * 10. updateReportConfigCache turns these into 43,200,000 ms and 10,240 bytes.
     */
    private fun defaultReportConfig(): ReportConfig {
        return ReportConfig(
            reportable = true,
            reportCountThreshold = 100,
            reportInterval = 3600 * 12,
            reportMsgSizeThreshold = 10,
            reportMsgTypes = listOf("applet_start")
        )
    }

    /**
     * The same defaults, already in stored units. A cacheTime of -1 is always stale, because now
     * minus -1 exceeds the one-day limit, so the next check requests again.
     */
    private fun defaultReportConfigCache(): ReportConfigCache {
        return ReportConfigCache(
            reportable = true,
            reportCountThreshold = 100,
            reportIntervalMs = 3600_000 * 12,
            reportMsgSizeThresholdBs = 1024 * 10,
            reportMsgTypes = listOf("applet_start"),
            cacheTime = -1L
        )
    }

    /**
     * Sends the store config serialized with gSon and the device id.
     */
    private fun requestReportConfig(callback: ReportConfigCallback) {
        ApiServiceFactory.create().getReportConfig(
            finStoreConfig = gSon.toJson(finStoreConfig),
            deviceId = deviceManager.deviceId
        ).enqueue(object : ApiCallback<ApiResponse<ReportConfig>> {
            override fun onResponse(
                call: HttpCall<ApiResponse<ReportConfig>>,
                response: HttpResponse<ApiResponse<ReportConfig>>
            ) {
                // On success body.data goes into the cache. If data is null,
                // updateReportConfigCache writes nothing and the previous cache, or the defaults,
                // is returned.
                val res = if (response.isSuccessful) {
                    val body = response.body as ApiResponse<ReportConfig>
                    FinAppTrace.d("PrivateReportConfig", "getReportConfig success")
                    val reportConfig = body.data
                    updateReportConfigCache(reportConfig)
                    loadReportConfigCache()
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    // For the log, prefers the error field of the parsed error body and falls back
                    // to the raw body text when that field is blank.
                    val errorBodyString = response.errorBody?.string()
                    val responseError = getResponseError(errorBodyString)
                    var errMsg = responseError?.error
                    if (errMsg.isNullOrBlank()) {
                        errMsg = errorBodyString
                    }
                    FinAppTrace.e("PrivateReportConfig", "getReportConfig error : ${Throwable(errMsg).localizedMessage}")
                    // An HTTP error stores the defaults with a fresh cacheTime, so the callback
                    // still gets a usable config and checkReportConfigCache does not request again
                    // for a day.
                    updateReportConfigCache(defaultReportConfig())
                    loadReportConfigCache()
                }
                callback.onReportConfigLoaded(res)
            }

            // Network failures take the same fallback as HTTP errors.
            override fun onFailure(call: HttpCall<ApiResponse<ReportConfig>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e("PrivateReportConfig", "getReportConfig error : ${t.localizedMessage}")
                updateReportConfigCache(defaultReportConfig())
                callback.onReportConfigLoaded(loadReportConfigCache())
            }
        })
    }

    /**
     * Parses the stored string and substitutes the defaults when it cannot be parsed. It then
     * writes the result back, so the stored string matches what is returned.
     */
    private fun loadReportConfigCache(): ReportConfigCache {
        var reportConfigCache = ReportConfigCache.fromJson(this.reportConfigCacheString)
        FinAppTrace.d("PrivateReportConfig", "getReportConfigCache reportConfigCache : $reportConfigCache")
        if (reportConfigCache == null) {
            reportConfigCache = defaultReportConfigCache()
        }
        saveReportConfigCacheString(reportConfigCache.toJson())
        FinAppTrace.d(
            "PrivateReportConfig",
            "getReportConfigCache reportConfigCacheString : $reportConfigCacheString"
        )
        return reportConfigCache
    }

    /**
     * Returns the cache without a request when it parses and is at most 86,400,000 ms old. For
     * example, a cacheTime written one hour ago is returned at once.
     */
    fun checkReportConfigCache(callback: ReportConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(this.reportConfigCacheString)
        FinAppTrace.d("PrivateReportConfig", "checkReportConfigCache reportConfigCache : $reportConfigCache")

        if (reportConfigCache == null) {
            requestReportConfig(callback)
            return
        }

        // The cached config is refreshed once it is older than one day
        val cacheTime = reportConfigCache.cacheTime
        if (System.currentTimeMillis() - cacheTime > 86400000) {
            requestReportConfig(callback)
            return
        }

        callback.onReportConfigLoaded(reportConfigCache)
    }

    /**
     * Converts server units: a reportInterval of 600 becomes 600,000 ms and a
     * reportMsgSizeThreshold of 5 becomes 5,120 bytes. Missing numbers and message types take the
     * defaults, a null reportable becomes false, null message types are dropped, and cacheTime is
     * set to now.
     */
    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FinAppTrace.d("PrivateReportConfig", "updateReportConfigCache reportConfig : $reportConfig")
        if (reportConfig == null) return
        val reportConfigCache = ReportConfigCache(
            reportConfig.reportable == true,
            reportConfig.reportCountThreshold ?: 100,
            (reportConfig.reportInterval?.times(1000)
                ?: 43200000),
            (reportConfig.reportMsgSizeThreshold?.times(1024)
                ?: 10240),
            reportConfig.reportMsgTypes?.filterNotNull() ?: listOf("applet_start"),
            System.currentTimeMillis()
        )
        val reportConfigCacheString = reportConfigCache.toJson()
        FinAppTrace.d("PrivateReportConfig", "updateReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        saveReportConfigCacheString(reportConfigCacheString)
    }

    private fun saveReportConfigCacheString(reportConfigCacheString: String) {
        this.reportConfigCacheString = reportConfigCacheString
    }


    /**
     * Receives the config that checkReportConfigCache resolves, either directly from the cache or
     * later from the request callback.
     */
    interface ReportConfigCallback {
        fun onReportConfigLoaded(reportConfigCache: ReportConfigCache)
    }
}
