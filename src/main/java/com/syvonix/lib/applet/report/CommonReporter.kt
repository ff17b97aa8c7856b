/*
 * Reports app, device and environment info to the APM server named in the license config, and
 * skips the request when that info matches what the server last accepted. reportIfChanged checks
 * the license config, builds a record with buildRecord and compares the record's JSON with a
 * persisted copy before calling sendReport. sendReport cancels any call still in flight, signs a
 * CommonReportReq with the SDK secret and posts it asynchronously. The shared callback saves the
 * record's JSON only on HTTP 200, so a failed report is sent again on the next check.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.util.Log
import android.webkit.URLUtil
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.BaseReq
import com.syvonix.lib.applet.rest.model.CommonReportReq
import com.syvonix.lib.applet.security.SignUtils
import com.syvonix.lib.applet.extensions.addCommonHeaders
import com.syvonix.lib.applet.extensions.setCookieJar
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.PersistentValue
import java.io.IOException
import java.util.concurrent.TimeUnit

class CommonReporter constructor(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: FinStore
) {

    private val finStoreConfig by lazy { finStore.getFinStoreConfig() }

    /**
     * Persisted JSON of the last record the server accepted. Its key includes the API server, so
     * each server has its own stored copy.
     */
    private var lastCommonReportData by PersistentValue(
        application,
        "${finStoreConfig.apiServer}_lastCommonReportData",
        ""
    )

    /**
     * Holds only the newest call, so sendReport can cancel it before starting another.
     */
    private var currentCall: Call? = null

    private val httpClient = OkHttpClient.Builder().apply {
        val seconds = 10L
        connectTimeout(seconds, TimeUnit.SECONDS)
        readTimeout(seconds, TimeUnit.SECONDS)
        setCookieJar()
    }.build()

    /**
     * One callback instance serves every call. withRecord stores the record being sent so that
     * onResponse can persist it on success.
     */
    private val callback = object : Callback {

        private var reportRecord: CommonReportRecord? = null

        fun withRecord(request: Request, commonReportRecord: CommonReportRecord): Callback {
            reportRecord = commonReportRecord
            return this
        }

        override fun onFailure(call: Call, e: IOException) {
            FinAppTrace.e(TAG, "okHttpCallback : ${e.localizedMessage}")
        }

        override fun onResponse(call: Call, response: Response) {
            // Only the status is read, so the body is closed at once.
            response.close()
            // Any status other than 200, including other 2xx codes, is logged and leaves the
            // stored data unchanged, so the next reportIfChanged sends again.
            if (response.code() != 200) {
                Log.e(TAG, "$response")
                return
            }
            FinAppTrace.d(TAG, "report succeed")
            lastCommonReportData = gSon.toJson(reportRecord)
        }
    }

    private fun buildRecord(url: String): CommonReportRecord {
        // Keep only the scheme and host of the APM url
        @Suppress("NAME_SHADOWING")
        val url = when {
            url.startsWith("http://") -> {
                "http://" + url.removePrefix("http://").substringBefore("/")
            }
            url.startsWith("https://") -> {
                "https://" + url.removePrefix("https://").substringBefore("/")
            }
            else -> {
                url
            }
        }
        // Device id, model and OS release are read fresh each time, so a change in any of them
        // makes the JSON differ from the stored copy.
        return CommonReportRecord(
            CommonAppInfo(AppUtils.getAppName(application).orEmpty(), "2.35.9"),
            CommonDeviceInfo(
                DeviceInfoProvider(application).getDeviceId(),
                android.os.Build.MODEL,
                "Android",
                android.os.Build.VERSION.RELEASE
            ),
            EnvInfo(url)
        )
    }

    /**
     * Uses the SM key pair when cryptType is "SM" and the default pair otherwise. sendReport reads
     * the "key" and "secret" entries.
     */
    private fun getSdkKeys(): Map<String, String> {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().run {
            when (finStoreConfig.cryptType) {
                "SM" -> getSDKKeyBySMx()
                else -> getSDKKey()
            }
        }
    }

    fun reportIfChanged() {
        val licenseManager = finStore.getLicenseManager()
        val config = licenseManager.getLicenseConfig()?.config
        val openCommonAPM = config?.openCommonAPM
        // Only an explicit false stops reporting. A missing config or a null flag falls through to
        // the url check.
        if (openCommonAPM == false) {
            return
        }

        val commonAPMUrl = config?.commonAPMUrl
        // isNetworkUrl returns false for null and for urls that are not http or https, so a
        // missing config also stops here.
        if (!URLUtil.isNetworkUrl(commonAPMUrl)) {
            return
        }

        if (!licenseManager.isLicenseValid()) return

        val commonReportRecord = buildRecord(commonAPMUrl ?: "")
        // Because the check compares serialized JSON, any changed field triggers a report, such as
        // a new OS release or a new domain.
        if (gSon.toJson(commonReportRecord) == lastCommonReportData) {
            FinAppTrace.d(TAG, "common info does not change")
            return
        }
        sendReport(commonReportRecord)
    }

    fun sendReport(commonReportRecord: CommonReportRecord) {
        FinAppTrace.d(TAG, "report commonInfo : $commonReportRecord")
        // FIXME 这里我们只允许同时存在一次请求
        currentCall?.cancel()
        val keys = getSdkKeys()
        val appKey = keys["key"]
        val appSecret = keys["secret"] ?: ""
        val request = Request.Builder().run {
            addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            // After buildRecord the domain has no trailing slash, so the domain and path are
            // joined by a single slash.
            url("${commonReportRecord.env_info.domain}/$API_PATH")
            val req: BaseReq = CommonReportReq(commonReportRecord)
            // The signature covers timestamp, uuid and secret as key=value strings. It is set
            // before the request is serialized, so it is included in the JSON body.
            req.sign = SignUtils.sign(
                appSecret,
                finStoreConfig.cryptType,
                "timestamp=${req.timestamp}",
                "uuid=${req.uuid}",
                "secret=$appSecret"
            )
            post(
                RequestBody.create(
                    mediaTypeJson, gSon.toJson(req)
                )
            )
            build()
        }
        val call = httpClient.newCall(request)
        currentCall = call
        // enqueue runs the request on OkHttp's dispatcher threads, so sendReport returns at once
        // and the outcome is seen only in the callback.
        call.enqueue(callback.withRecord(request, commonReportRecord))
    }

    /**
     * Declared after its use, but lazy defers the parse until the first sendReport, which runs
     * after construction.
     */
    private val mediaTypeJson by lazy { MediaType.parse("application/json; charset=utf-8") }

    companion object {
        private const val API_PATH = "api/v1/mop/runtime/data-report/apm/common"
        private const val TAG = "CommonReporter"
    }
}
