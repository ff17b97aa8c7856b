/*
 * Declares the store server's endpoints as a Retrofit interface: framework info in plain and
 * encrypted form, applet info one at a time or in a batch, search, QR code parsing, domain
 * certificates, the license config, and the apm report config and event upload. Every method takes
 * the store config JSON as its first argument, which Retrofit sends as a per-call header. The two
 * framework calls return Retrofit's Call, while the rest return HttpCall. The encrypted variant
 * hits the same path as the plain one and differs only by the extra uuid and the EncryptInfo
 * wrapper, whose decrypted payload also carries a uuid.
 */
package com.syvonix.lib.applet.remote.service

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.LicenseConfig
import com.syvonix.lib.applet.network.api.HttpCall
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.ReportEventsReq
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The applet store server's api. Every call carries the store's FinStoreConfig as JSON in a
 * header, which StoreConfigInterceptor turns into that store's address and headers.
 */
interface ApiService {

    /**
     * All three query values are required non-null strings, so Retrofit always sends them.
     */
    @GET("runtime/framework")
    fun getFrameworkInfo(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("version") version: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * The response body holds only encryptData; the caller has to decrypt it with the sdk secret
     * to reach FrameworkInfo.
     */
    @GET("runtime/framework")
    fun getEncryptedFrameworkInfo(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("version") version: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("uuid") uuid: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * The applet's info, its grey version when the configs match a grey rule.
     */
    @POST("runtime/applet/info")
    fun getAppletInfo(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("type") appType: String,
        @Body req: GrayAppletVersionReq
    ): HttpCall<ApiResponse<FinApplet>>

    /**
     * One request for many applets; the answer is a list of FinApplet rather than one per call.
     */
    @POST("runtime/applet/batch-info")
    fun getAppletInfoBatch(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Body req: GrayAppletVersionBatchReq
    ): HttpCall<ApiResponse<List<FinApplet>>>

    /**
     * Retrofit URL-encodes the search text as a query value, so spaces and symbols may be passed
     * as typed.
     */
    @GET("runtime/applet/search")
    fun search(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("text") text: String
    ): HttpCall<ApiResponse<SearchAppletResponse>>

    /**
     * The raw QR code content goes in the query string and is URL-encoded by Retrofit.
     */
    @GET("runtime/applet/parse-qrcode")
    fun parseQrCode(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("qrcode") qrCode: String
    ): HttpCall<ApiResponse<ParsedAppletInfo>>

    /**
     * Certificates are fetched per organisation id.
     */
    @GET("runtime/domain-crt")
    fun getDomainCrts(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("organId") organId: String
    ): HttpCall<ApiResponse<List<DomainCrt>>>

    /**
     * Takes no parameters besides the store config header.
     */
    @GET("runtime/license-config")
    fun getLicenseConfig(
        @Header(STORE_CONFIG) finStoreConfig: String
    ): HttpCall<ApiResponse<LicenseConfig>>

    /**
     * Served by the store's apm server (StoreConfigInterceptor sends this path there).
     */
    @GET("runtime/data-report/apm/private/config")
    fun getReportConfig(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Query("deviceId") deviceId: String?
    ): HttpCall<ApiResponse<ReportConfig>>

    /**
     * ReportEventsReq extends BaseReq, so the body also carries timestamp, uuid and sign; sign
     * stays empty unless generateSign ran before the call.
     */
    @POST("runtime/data-report/apm/private")
    fun reportEvents(
        @Header(STORE_CONFIG) finStoreConfig: String,
        @Body req: ReportEventsReq
    ): HttpCall<ApiResponse<Any>>

    companion object {
        // The header name each method's first parameter fills.
        const val STORE_CONFIG = "fin-applet-store-config-json"
    }
}
