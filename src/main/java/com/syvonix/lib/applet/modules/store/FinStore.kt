package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.client.StartFailRunnable
import com.syvonix.lib.applet.client.toFinAppInfo
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.filestore.ReportEventStoreManager
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.network.api.ApiCallback
import com.syvonix.lib.applet.network.api.HttpCall
import com.syvonix.lib.applet.network.api.HttpResponse
import com.syvonix.lib.applet.remote.service.ApiServiceFactory
import com.syvonix.lib.applet.report.CommonReporter
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.ReportConfigCacheManager
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.ReportEventsReq
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdkkey.SDKKey
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * One applet store server: asks it for applet info (its grey version when one applies), fetches
 * framework and applet packages, keeps what it learnt in the file stores, opens the container, and
 * sends the recorded events back to it.
 */
class FinStore(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    private val storeConfigJson: String by lazy { gSon.toJson(finStoreConfig) }
    private val appletDownloader by lazy { AppletDownloader(application, finAppConfig, finStoreConfig) }
    private val frameworkManager by lazy { FrameworkManager(application, finAppConfig, finStoreConfig) }
    private val reportConfigCacheManager by lazy { ReportConfigCacheManager(application, this) }
    private val commonReporter by lazy { CommonReporter(application, finAppConfig, this) }
    private val licenseManager = LicenseManager()

    @Volatile
    private var lastReportTime = System.currentTimeMillis()

    @Volatile
    private var reporting = false

    init {
        eventRecorder.addCallback(ReportCallback())
        // The licence config is asked for only when the sdk key says so.
        if (SDKKey.parse(finStoreConfig.sdkKey)?.getLicenseConfigFlag == true) {
            ApiServiceFactory.create().getLicenseConfig(storeConfigJson).enqueue(callback({
                licenseManager.setLicenseConfig(it)
                commonReporter.reportIfChanged()
            }, { _, _ -> }))
        }
    }

    fun getFinStoreConfig(): FinStoreConfig = finStoreConfig

    fun getLicenseManager(): LicenseManager = licenseManager

    /**
     * Starts the applet: info, domain certificates, framework, package, then the container. Any
     * failure ends in the start-failure flow with the reason.
     */
    fun startApp(
        context: Context,
        appId: String,
        appType: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?
    ) {
        val startTime = System.currentTimeMillis()
        val fail = { message: String -> onStartFailed(context, appId, appType, sequence, message) }
        prepareApplet(appId, appType, sequence, null, fail) { applet, file ->
            openApplet(context, applet, file, startParams, fromAppId, mopQrCodeSign, startTime)
        }
    }

    fun startApplet(context: Context, decryptInfo: StartAppletDecryptInfo) {
        val type = decryptInfo.type.orEmpty()
        // Trial, temporary and development builds are known by their code id.
        val id = if (type == "release" || type == "review") decryptInfo.appId else decryptInfo.codeId
        startApp(context, id.orEmpty(), type, decryptInfo.sequence, null, null, decryptInfo.mopQrCodeSign)
    }

    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo) {
        startApp(
            context, finAppInfo.codeId ?: finAppInfo.appId, "trial", finAppInfo.sequence,
            finAppInfo.startParams, null, null
        )
    }

    fun downloadSubpackage(finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        appletDownloader.downloadAppInfoPackage(finAppInfo, pack, callback)
    }

    /**
     * Fetches info, framework and package of the applet without opening it. An offline zip whose
     * md5 is the one the server names is taken instead of a download.
     */
    fun preloadApplet(
        context: Context,
        appId: String,
        frameworkVersion: String,
        offlineAppletPath: String,
        callback: FinCallback<String>
    ) {
        prepareApplet(appId, "release", null, offlineAppletPath, { callback.onError(-1, it) }) { applet, file ->
            val saved = ReportEventStoreManager.appletStore.get(applet.id)
            ReportEventStoreManager.appletStore.put(
                applet.copy(numberUsed = saved?.numberUsed ?: 0, timeLastUsed = saved?.timeLastUsed ?: 0L)
            )
            callback.onSuccess(file?.absolutePath.orEmpty())
        }
    }

    /**
     * Fetches the framework the server names. An offline framework zip is put where downloads go,
     * so one of the named version and md5 is taken instead of a download.
     */
    fun preloadFramework(context: Context, offlineLibraryPath: String, callback: FinCallback<String>) {
        if (offlineLibraryPath.isNotBlank()) {
            val offline = File(offlineLibraryPath)
            val archives = File(StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName))
            archives.mkdirs()
            if (!offline.isFile || !FileUtil.copyFile(offline.absolutePath, File(archives, offline.name).absolutePath)) {
                callback.onError(-1, "Offline framework file does not exist")
                return
            }
        }
        frameworkManager.getFrameworkInfo("", "release", "", "", { info ->
            if (offlineLibraryPath.isBlank()) {
                callback.onSuccess(info.version)
            } else {
                // A taken offline zip skips the download, and with it the unzip that follows one.
                frameworkManager.unzipFramework(info, object : FrameworkManager.UnzipCallback {
                    override fun onSuccess() = callback.onSuccess(info.version)
                    override fun onFailure() = callback.onError(-3, "Offline framework unzip failed")
                })
            }
        }, {
            callback.onError(-2, it)
        })
    }

    /**
     * Asks the server for the current builds of the used applets of this store and fetches the
     * packages of those that changed.
     */
    fun checkForUpdates() {
        val applets = ReportEventStoreManager.usedAppletStore.getAll().orEmpty()
            .mapNotNull { ReportEventStoreManager.appletStore.get(it.id) }
            .filter { it.apiUrl == finStoreConfig.apiServer }
        if (applets.isEmpty()) return
        val req = GrayAppletVersionBatchReq(
            applets.map { GrayAppletVersionBatchReqListItem(it.id, GrayVersionManager.getGrayVersionConfigs(it.id)) },
            Exp(SDK_VERSION)
        )
        req.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        ApiServiceFactory.create().getAppletInfoBatch(storeConfigJson, req).enqueue(callback({ list ->
            list.orEmpty().forEach { latest ->
                val saved = applets.firstOrNull { it.id == latest.id } ?: return@forEach
                if (latest.version == saved.version && latest.sequence == saved.sequence && latest.fileMd5 == saved.fileMd5) return@forEach
                FinAppTrace.d(TAG, "applet ${latest.id} changed: ${saved.version} -> ${latest.version}")
                preloadApplet(application, latest.id, latest.frameworkVersion.orEmpty(), "", object : FinCallback<String> {
                    override fun onSuccess(result: String?) {}
                    override fun onError(code: Int, error: String?) {
                        FinAppTrace.e(TAG, "update of ${latest.id} failed: $error")
                    }
                    override fun onProgress(status: Int, info: String?) {}
                })
            }
        }, { _, error -> FinAppTrace.e(TAG, "checkForUpdates : $error") }))
    }

    /**
     * Info (signed request, grey rules from GrayVersionManager), then the organisation's domain
     * certificates, the framework and, for an applet without packages, its zip.
     */
    private fun prepareApplet(
        appId: String,
        appType: String,
        sequence: Int?,
        offlineAppletPath: String?,
        onFailure: (String) -> Unit,
        onReady: (FinApplet, File?) -> Unit
    ) {
        FinAppTrace.trace(appId, "get_applet_info_start")
        val req = GrayAppletVersionReq(appId, GrayVersionManager.getGrayVersionConfigs(appId), Exp(SDK_VERSION, sequence))
        req.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        ApiServiceFactory.create().getAppletInfo(storeConfigJson, appType, req).enqueue(callback({ info ->
            FinAppTrace.trace(appId, "get_applet_info_done")
            if (info == null) {
                onFailure("Applet info is empty")
                return@callback
            }
            val applet = info.copy(
                id = info.id.ifBlank { appId },
                appletType = info.appletType ?: appType,
                apiUrl = finStoreConfig.apiServer,
                finStoreName = finStoreConfig.storeName
            )
            syncDomainCrts(applet.groupId.orEmpty()) {
                frameworkManager.getFrameworkInfo(applet.id, appType, applet.groupId.orEmpty(), applet.frameworkVersion.orEmpty(), { framework ->
                    val withFramework = applet.copy(frameworkVersion = framework.version)
                    if (!withFramework.packages.isNullOrEmpty()) {
                        // The container fetches the packages of the pages it opens.
                        onReady(withFramework, null)
                    } else {
                        loadAppletZip(withFramework, offlineAppletPath, onFailure) { onReady(withFramework.copy(path = it.absolutePath), it) }
                    }
                }, onFailure)
            }
        }, { _, error -> onFailure(error) }))
    }

    private fun syncDomainCrts(organId: String, then: () -> Unit) {
        ApiServiceFactory.create().getDomainCrts(storeConfigJson, organId).enqueue(callback({ list ->
            ReportEventStoreManager.getOrganStore(organId).save(list.orEmpty())
            then()
        }, { _, error ->
            // Without fresh certificates the ones saved before stay in force.
            FinAppTrace.e(TAG, "getDomainCrts : $error")
            then()
        }))
    }

    /**
     * A zip already downloaded (or given offline) with the md5 the server names is used as it is.
     */
    private fun loadAppletZip(applet: FinApplet, offlineAppletPath: String?, onFailure: (String) -> Unit, onLoaded: (File) -> Unit) {
        val archive = File(
            appletDownloader.joinPath(
                StorageUtil.getArchivePath(
                    application, finStoreConfig.storeName, applet.id, applet.appletType.orEmpty(),
                    applet.version.orEmpty(), applet.fileMd5.orEmpty()
                ), appletDownloader.getZipFileName(applet.id)
            )
        )
        val md5 = applet.fileMd5.orEmpty()
        if (!offlineAppletPath.isNullOrBlank() && md5.isNotEmpty() && FileUtil.getMd5(File(offlineAppletPath)) == md5) {
            archive.parentFile?.mkdirs()
            FileUtil.copyFile(offlineAppletPath, archive.absolutePath)
        }
        if (archive.isFile && md5.isNotEmpty() && FileUtil.getMd5(archive) == md5) {
            onLoaded(archive)
            return
        }
        appletDownloader.downloadFinApplet(applet, object : FinCallback<File> {
            override fun onSuccess(result: File) = onLoaded(result)
            override fun onError(code: Int, error: String?) = onFailure(error.orEmpty())
            override fun onProgress(status: Int, info: String?) {}
        })
    }

    private fun openApplet(
        context: Context,
        applet: FinApplet,
        file: File?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        startTime: Long
    ) {
        val saved = ReportEventStoreManager.appletStore.get(applet.id)
        val used = applet.copy(numberUsed = (saved?.numberUsed ?: 0) + 1, timeLastUsed = System.currentTimeMillis())
        ReportEventStoreManager.appletStore.put(used)
        ReportEventStoreManager.usedAppletStore.recordApplet(used)
        val info = toFinAppInfo(used, finStoreConfig).also {
            it.appPath = file?.absolutePath ?: used.path
            it.startParams = startParams
            it.fromAppId = fromAppId
        }
        eventRecorder.recordAppletStart(
            used.id, used.version.orEmpty(), used.sequence ?: -1, used.inGrayRelease, used.frameworkVersion.orEmpty(),
            used.groupId.orEmpty(), finStoreConfig.apiServer, System.currentTimeMillis() - startTime, "",
            System.currentTimeMillis(), "cold", startParams?.pageURL.orEmpty()
        )
        AppletIpcClient.startApplet(context, info, false, false)
    }

    /**
     * The same flow as the client's: a placeholder container started as failed, then the reason.
     */
    private fun onStartFailed(context: Context, appId: String, appType: String, sequence: Int?, message: String) {
        FinAppTrace.e(TAG, "start $appId failed : $message")
        val id = appId.ifBlank { "undefined" }
        FinAppInfo().apply {
            this.appId = id
            this.appType = appType
            this.sequence = sequence ?: -1
            this.finStoreConfig = finStoreConfig
            AppletIpcClient.startApplet(context, this, false, true)
        }
        MainHandler.handler.postDelayed(StartFailRunnable(id, message), 300)
        if (appType == "release") {
            eventRecorder.recordAppletStartFail(
                appId, "", sequence ?: -1, false, "", "", finStoreConfig.apiServer, message, System.currentTimeMillis()
            )
        }
    }

    /**
     * Sends this store's stored events once there are enough of them, they are big enough, or the
     * interval has passed; sent events leave the store.
     */
    private fun reportEvents(config: ReportConfigCache) {
        val events = eventRecorder.queryEvents(finStoreConfig.apiServer, Int.MAX_VALUE).orEmpty()
        if (events.isEmpty() || reporting) return
        val size = events.sumOf { gSon.toJson(it).length }
        val due = events.size >= config.reportCountThreshold || size >= config.reportMsgSizeThresholdBs ||
                System.currentTimeMillis() - lastReportTime >= config.reportIntervalMs
        if (!due) return
        reporting = true
        val req = ReportEventsReq(events)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        ApiServiceFactory.create().reportEvents(storeConfigJson, req).enqueue(callback({
            lastReportTime = System.currentTimeMillis()
            eventRecorder.removeEvents(finStoreConfig.apiServer, events)
            reporting = false
        }, { _, error ->
            FinAppTrace.e(TAG, "reportEvents : $error")
            reporting = false
        }))
    }

    /**
     * Keeps this store's events of the kinds the report config names, and reports them.
     */
    private inner class ReportCallback : EventRecorder.RecordCallback {
        override fun accepts(event: ReportEvent) = event.apiUrl == finStoreConfig.apiServer

        override fun handle(event: ReportEvent, onResult: (skipPost: Boolean) -> Unit) {
            reportConfigCacheManager.checkReportConfigCache(object : ReportConfigCacheManager.ReportConfigCallback {
                override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                    onResult(reportConfigCache.reportable && event.type in reportConfigCache.reportMsgTypes)
                }
            })
        }

        override fun dispatch(event: ReportEvent, onResult: (done: Boolean) -> Unit) {
            // Not sent one by one: stored, and sent in batches from onEvent.
            onResult(false)
        }

        override fun onEvent(event: ReportEvent) {
            if (event.apiUrl != finStoreConfig.apiServer) return
            reportConfigCacheManager.checkReportConfigCache(object : ReportConfigCacheManager.ReportConfigCallback {
                override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) = reportEvents(reportConfigCache)
            })
        }
    }

    /**
     * The server's data, or its error message (the not-found text for a 404 without one).
     */
    private fun <T> callback(onData: (T?) -> Unit, onError: (Int, String) -> Unit) = object : ApiCallback<ApiResponse<T>> {
        override fun onResponse(call: HttpCall<ApiResponse<T>>, response: HttpResponse<ApiResponse<T>>) {
            if (response.isSuccessful) {
                onData(response.body?.data)
            } else {
                val body = response.errorBody?.string()
                val error = getResponseError(body)
                onError(response.code, error?.error?.takeIf { it.isNotBlank() } ?: error?.errMsg ?: body ?: "HTTP ${response.code}")
            }
        }

        override fun onFailure(call: HttpCall<ApiResponse<T>>, t: Throwable) {
            onError(-2, t.localizedMessage.orEmpty())
        }
    }

    companion object {
        private const val TAG = "FinStore"
        private const val SDK_VERSION = "2.35.9"
    }
}
