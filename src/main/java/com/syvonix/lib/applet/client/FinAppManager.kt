/*
 * Launches and manages applets by routing each request to the FinStore registered for its API
 * server. Most start paths run the same pre-start checks (Android version, then license) and then
 * a two-second per-key debounce before handing off to the store. The appId overloads of startApp
 * choose release or review from the sequence and funnel into the private startApp. startApplet
 * decrypts and validates encrypted QR info, and startAppletByQrcode may first fetch that info from
 * the server on a background thread. Local and asset applets get a synthetic FinStoreConfig.
 * Failed starts go through doOnAppletStartFail, and the loadingApplets set plus the applet stores
 * taken from ReportEventStoreManager at construction are the state shared across calls.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.extensions.isNullOrLessThan
import com.syvonix.lib.applet.extensions.nullOrDefault
import com.syvonix.lib.applet.extensions.replaceAppletName
import com.syvonix.lib.applet.extensions.runAsync
import com.syvonix.lib.applet.extensions.showToastOnUiThread
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.FrameworkLoader
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.network.api.ApiCallback
import com.syvonix.lib.applet.network.api.HttpCall
import com.syvonix.lib.applet.network.api.HttpResponse
import com.syvonix.lib.applet.remote.service.ApiServiceFactory
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.filestore.AppletStore
import com.syvonix.lib.applet.filestore.ReportEventStoreManager
import com.syvonix.lib.applet.filestore.UsedAppletStore
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

class FinAppManager(
    internal val application: Application,
    private val finAppConfig: FinAppConfig
) {

    /**
     * Holds the launch keys (appId or codeId) reserved in the last two seconds. It is changed from
     * caller threads, including the runAsync path in startAppletByQrcode, and from the main-thread
     * handler, so a copy-on-write set is used.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()
    /**
     * Built only on first use, so constructing the manager does not create the stores.
     */
    private val finStores: FinStores by lazy { FinStores(application, finAppConfig) }
    /**
     * Assigned in init from ReportEventStoreManager, so this manager and that object share the
     * same store instances.
     */
    private val appletStore: AppletStore
    private val usedAppletStore: UsedAppletStore
    /**
     * Orders by name; applets without a name come first.
     */
    private val finAppletComparator: Comparator<FinApplet> by lazy {
        // When both names are present, String.compareTo is case-sensitive, so "Zeta" sorts before
        // "alpha" because uppercase letters come first. compareValues handles the null cases, and
        // two nameless applets compare equal.
        Comparator { lhs: FinApplet, rhs: FinApplet ->
            val lhsName = lhs.name
            val rhsName = rhs.name
            return@Comparator if (lhsName != null && rhsName != null) {
                lhsName.compareTo(rhsName)
            } else {
                compareValues(lhsName, rhsName)
            }
        }
    }

    /**
     * Inside apply, the unqualified appletStore and usedAppletStore resolve to
     * ReportEventStoreManager's properties, while the explicit this@FinAppManager target the
     * fields above.
     */
    init {
        ReportEventStoreManager.apply {
            this@FinAppManager.appletStore = appletStore
            this@FinAppManager.usedAppletStore = usedAppletStore
        }
    }

    /**
     * Returns false after reporting the problem itself, so callers only need to return. The
     * version check only shows a toast, while a license failure goes through the full failure path
     * with "" and -1 standing in for unknown values.
     */
    private fun checkBeforeStartApp(
        context: Context,
        appId: String?,
        sequence: Int?,
        appType: String?,
        finStore: FinStore?
    ): Boolean {
        // KITKAT is API level 19, so any device below it is refused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            context.showToastOnUiThread(StringRes.android_version_not_supported)
            return false
        }

        if (!FinAppClient.checkLicense()) {
            doOnAppletStartFail(
                context, appId ?: "", sequence.nullOrDefault(-1),
                appType ?: "", finStore?.getFinStoreConfig()?.apiServer ?: "", StringRes.license_invalid
            )
            return false
        }

        return true
    }

    /**
     * 两次启动小程序的时间间隔
     *
     * @param key 点击进来的小程序key
     */
    private fun checkStartAppInterval(key: String): Boolean {
        // Returns true and reserves the key for 2000 ms the first time it is seen. A repeat within
        // that window returns false, and the caller drops the start without any message. Example:
        // taps at t=0, t=1.5s and t=2.1s give true, false, true. A blank key is reserved like any
        // other, because startApplet calls this before checking the key for blank.
        if (!loadingApplets.contains(key)) {
            loadingApplets.add(key)
            MainHandler.handler.postDelayed({
                loadingApplets.remove(key)
                FinAppTrace.d(TAG, "loadingApplets : $loadingApplets")
            }, 2000)
            return true
        }
        return false
    }

    /**
     * Reports a failed start. It starts the applet through IPC with a minimal FinAppInfo, posts
     * StartFailRunnable 300 ms later with the localized message, and records an event.
     */
    private fun doOnAppletStartFail(
        context: Context,
        appId: String,
        appSequence: Int,
        appType: String,
        apiUrl: String,
        desc: Int,
    ) {
        val content = context.getString(desc).replaceAppletName(finAppConfig.appletText)
        // A blank appId is replaced with "undefined" for the IPC start and the runnable, but the
        // event below still records the raw appId.
        val id = appId.ifBlank { "undefined" }
        FinAppInfo().apply {
            this.appId = id
            this.appType = appType
            this.sequence = appSequence
            AppletIpcClient.startApplet(context, this, false, true)
        }
        // The runnable is posted after the IPC start request has been issued, so it runs after
        // that request.
        MainHandler.handler.postDelayed(StartFailRunnable(id, content), 300)
        recordAppletStartFailEvent(appId, appSequence.nullOrDefault(-1), appType, apiUrl, content)
    }

    /**
     * Trial failures do not use IPC or record an event. They open FinAppletTypeInfoActivity in
     * "trial" mode with a title and message, both with the applet name substituted.
     */
    private fun doOnTrialAppletStartFail(context: Context, titleRes: Int, messageRes: Int) {
        val title = context.getString(titleRes).replaceAppletName(finAppConfig.appletText)
        val message = context.getString(messageRes).replaceAppletName(finAppConfig.appletText)
        FinAppletTypeInfoActivity.apply {
            setType(context, "trial")
            start(context, Error(title, message))
        }
    }

    /**
     * 通过服务器获取二维码对应的小程序启动链接
     */
    private fun getUri(uri: Uri, callback: FinCallback<String>?): Uri? {
        val urlStr = uri.toString()
        var inputStream: InputStream? = null
        var connection: HttpURLConnection? = null

        val apiServer = urlStr.substringBefore("/api/v1")
        if (apiServer.isBlank()) {
            callback?.onError(-1, "未获取服务器信息")
            return null
        }
        // A trailing slash leaves the last segment empty, which takes the blank-id error path.
        val infoId = uri.path?.split("/")?.last()
        if (infoId.isNullOrBlank()) {
            callback?.onError(-1, "未获取二维码id")
            return null
        }

        val storeConfigs = FinAppClient.finAppConfig?.finStoreConfigs
        if (storeConfigs == null || storeConfigs.isEmpty()) {
            callback?.onError(-1, "未配置服务器")
            return null
        }

        val storeConfig = storeConfigs.firstOrNull { it.apiServer == apiServer }

        if (storeConfig == null) {
            callback?.onError(-1, "未找到对应服务器配置")
            return null
        }

        val secret = storeConfig.sdkSecret
        val uuid = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        // The digest input is the info id, timestamp, uuid and secret in that fixed order, and the
        // result is uppercased. The same uuid and timestamp go into the query next to sign.
        val signature = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .messageDigest("infoid=$infoId&timestamp=$timestamp&uuid=$uuid&secret=$secret")?.toUpperCase(
                Locale.getDefault()
            )
        if (signature.isNullOrBlank()) {
            callback?.onError(-1, "签名失败")
            return null
        }

        return try {
            // Only a connect timeout is set. The request sends the SDK key and JSON headers.
            val url =
                URL("${storeConfig.apiServer}/api/v1/mop/runtime/applet/$infoId?uuid=$uuid&timestamp=$timestamp&sign=$signature")
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 5000
                setRequestProperty("mop-encryption-type", "SM")
                setRequestProperty("Content-type", "application/json; charset=utf-8")
                setRequestProperty("mop-sdk-key", storeConfig.sdkKey)
            }
            connection.connect()
            inputStream = connection.inputStream
            // Reads the whole body line by line. appendLine restores each newline that readLine
            // strips.
            val reader = BufferedReader(InputStreamReader(inputStream))
            val buffer = StringBuffer()
            var line: String? = null

            while (true) {
                line = reader.readLine()
                if (line == null) {
                    break
                }
                buffer.appendLine(line)
            }
            val retStr = buffer.toString()
            val data = JSONObject(retStr).optJSONObject("data")
            val openUrl =
                data?.optString("url")?.replaceFirst("#", "%23")?.replace("+", "%2B") ?: ""
            if (openUrl.isEmpty()) {
                callback?.onError(-1, "获取二维码信息失败：$retStr")
            }
            var openUri = Uri.parse(openUrl)
            // Only a second '#' can still produce a fragment here. When one exists, the fragment
            // is parsed as the URI to open.
            val fragment = openUri.fragment
            if (!fragment.isNullOrBlank()) {
                openUri = Uri.parse(fragment)
            }
            if (openUri == null) {
                callback?.onError(-1, "openUri err:$openUrl $fragment")
            }
            openUri
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onError(-1, "异常,${e.message}")
            null
        } finally {
            inputStream?.close()
            connection?.disconnect()
        }
    }

    /**
     * Calls checkForUpdates on each store in turn. In the shown code it runs once per initialize
     * call.
     */
    private fun intervalCheckForUpdates() {
        finStores.storeList().forEach { store ->
            store.checkForUpdates()
        }
    }

    private fun recordAppletStartFailEvent(
        appId: String,
        appSequence: Int,
        appType: String,
        apiUrl: String,
        desc: String,
    ) {
        // Only release applets produce a start-fail event. Every other type returns silently.
        if (appType != "release") {
            return
        }

        // Fields this path cannot know are passed as empty strings or false, and the timestamp is
        // taken at record time.
        eventRecorder.recordAppletStartFail(
            appId,
            "",
            appSequence,
            false,
            "",
            "",
            apiUrl,
            desc,
            System.currentTimeMillis()
        )
    }

    /**
     * Removes the whole applet storage root first, then both record stores, then every persisted
     * cookie.
     */
    fun clearApplets() {
        FileUtil.deleteFile(StorageUtil.getRootDir(application))

        ReportEventStoreManager.apply {
            appletStore.clear()
            usedAppletStore.clear()
        }

        PersistentCookieStore(application).clear()
    }


    /**
     * Fails with -1 and the server-mismatch message when no store serves the applet's apiServer.
     * Otherwise the store does the download.
     */
    fun downloadSubpackage(finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val store = finStores.findStore(apiServer)
        if (store == null) {
            callback.onError(-1, application.getString(StringRes.server_mismatched_message).replaceAppletName(finAppConfig.appletText))
            return
        }
        store.downloadSubpackage(finAppInfo, pack, callback)
    }

    fun getAppInfo(appId: String): FinAppInfo? {
        // Returns null when no record exists. When no configured store matches the record's
        // apiUrl, toFinAppInfo leaves finStoreConfig at FinAppInfo's default.
        return appletStore.get(appId)?.let { applet ->
            val storeConfig = finAppConfig.let {
                finAppConfig.finStoreConfigs
                    .firstOrNull { it.apiServer == applet.apiUrl }
            }
            toFinAppInfo(applet, storeConfig)
        }
    }

    fun getAppletSourcePath(context: Context, appId: String): String? {
        // Missing store name or framework version become "" in the path. This path and the temp
        // path end with a separator, while the user-data path does not.
        return appletStore.get(appId)?.let { applet ->
            StorageUtil.getMiniAppSourceDir(
                context,
                applet.finStoreName ?: "",
                applet.frameworkVersion ?: "",
                appId
            ).absolutePath + File.separator
        }
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        return appletStore.get(appId)?.let { applet ->
            StorageUtil.getMiniAppTempDir(
                context,
                applet.finStoreName ?: "",
                applet.frameworkVersion ?: "",
                appId
            ).absolutePath + File.separator
        }
    }

    fun getAppletUserDataPath(context: Context, appId: String): String? {
        return appletStore.get(appId)?.let { applet ->
            StorageUtil.getMiniAppUserDataDir(
                context,
                applet.finStoreName ?: "",
                applet.frameworkVersion ?: "",
                appId
            ).absolutePath
        }
    }

    fun getUsedApplet(appId: String): FinApplet? {
        // An applet counts as used only when numberUsed is above zero. This also gates
        // removeUsedApplet.
        return appletStore.get(appId)
            ?.takeIf { it.numberUsed > 0 }
    }

    fun getUsedApplets(): List<FinApplet> {
        // Ids come from the used-applet list, but the full record is re-read from appletStore. Ids
        // missing there are dropped, and a null list yields an empty result.
        return usedAppletStore.getAll()
            ?.filter { it.numberUsed > 0 }
            ?.mapNotNull { applet -> appletStore.get(applet.id) }
            ?.sortedWith(finAppletComparator)
            ?: emptyList()
    }

    fun initialize() {
        intervalCheckForUpdates()
    }

    fun isUsedApplet(appId: String): Boolean {
        return (appletStore.get(appId)?.numberUsed ?: 0) > 0
    }

    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        // Transport failures report -2 with the throwable's message. A 404 maps to the
        // resource-not-found string, and any other error parses the error body, falling back to ""
        // when no message is found.
        val store = finStores.findStore(apiServer)
        if (store == null) {
            callback.onError(-1, application.getString(StringRes.server_mismatched_message).replaceAppletName(finAppConfig.appletText))
            return
        }
        val service = ApiServiceFactory.create()
        val storeConfig = gSon.toJson(store.getFinStoreConfig())
        // The store config is sent to the service as JSON text.
        service.parseQrCode(storeConfig, qrCode)
            .enqueue(object : ApiCallback<ApiResponse<ParsedAppletInfo>> {
                override fun onFailure(
                    call: HttpCall<ApiResponse<ParsedAppletInfo>>,
                    t: Throwable
                ) {
                    callback.onError(-2, t.localizedMessage)
                }

                override fun onResponse(
                    call: HttpCall<ApiResponse<ParsedAppletInfo>>,
                    response: HttpResponse<ApiResponse<ParsedAppletInfo>>
                ) {
                    if (response.isSuccessful) {
                        // A successful response with no body passes null to onSuccess.
                        callback.onSuccess(response.body?.data)
                    } else {
                        val responseCode = response.code
                        val responseErrorMsg = response.errorBody?.string()
                        if (responseCode == 404) {
                            callback.onError(responseCode, application.getString(StringRes.resource_not_found))
                        } else {
                            val responseError = getResponseError(responseErrorMsg)
                            callback.onError(responseCode, responseError?.error ?: "")
                        }
                    }
                }
            })
    }

    fun preloadApplet(
        context: Context,
        apiServer: String,
        appId: String,
        frameworkVersion: String,
        offlineAppletPath: String,
        callback: FinCallback<String>
    ) {
        // When no store matches apiServer, nothing happens and the callback is never invoked. The
        // same holds for preloadFramework.
        finStores.findStore(apiServer)
            ?.preloadApplet(context, appId, frameworkVersion, offlineAppletPath, callback)
    }

    fun preloadFramework(
        context: Context,
        apiServer: String,
        offlineLibraryPath: String,
        callback: FinCallback<String>
    ) {
        finStores.findStore(apiServer)
            ?.preloadFramework(context, offlineLibraryPath, callback)
    }

    fun removeUsedApplet(appId: String) {
        // Does nothing unless the applet is recorded as used. It then deletes the files, both
        // records, its cookies and its SharedPreferences file.
        getUsedApplet(appId)?.apply {
            val storeName = finStoreName ?: ""
            StorageUtil.getMiniAppStoreDir(application, storeName, appId).delete()
            val appletPath = StorageUtil.getMiniAppDir(
                application,
                storeName,
                frameworkVersion ?: "",
                appId
            )
            FileUtil.deleteFile(appletPath.absolutePath)
            appletStore.remove(appId)
            usedAppletStore.removeById(appId)

            //移除appletCookie
            PersistentCookieStore(application).remove(appId)

            val filesDir = application.filesDir
            // The parent of filesDir is the app's data directory, which contains the shared_prefs
            // folder.
            val dataDir = filesDir.parentFile
            if (dataDir != null) {
                //移除存储小程序信息的sharedPreference
                val appletSharedPerfsDir = File(dataDir, "shared_prefs")
                if (appletSharedPerfsDir.exists()) {
                    // SharedPreferences are stored as "<name>.xml", so this targets the
                    // preferences named by the appId.
                    val appletSharedPerfsFile = File(appletSharedPerfsDir, "$appId.xml")
                    if (appletSharedPerfsFile.isFile && appletSharedPerfsFile.exists()) {
                        Log.e(TAG, "deleted appletSharedPerfs:${appletSharedPerfsFile.delete()}")
                    }
                }
            }
        }
    }

    fun searchApplets(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        // Uses the same error mapping as parseAppletInfoFromWXQrCode: -2 for transport failures, a
        // localized message for 404, and the parsed error body otherwise.
        val store = finStores.findStore(searchAppletRequest.apiServer)
        if (store == null) {
            callback.onError(-1, application.getString(StringRes.server_mismatched_message).replaceAppletName(finAppConfig.appletText))
            return
        }
        val service = ApiServiceFactory.create()
        val storeConfig = gSon.toJson(store.getFinStoreConfig())
        service.search(storeConfig, searchAppletRequest.text)
            .enqueue(object : ApiCallback<ApiResponse<SearchAppletResponse>> {
                override fun onFailure(call: HttpCall<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                    callback.onError(-2, t.localizedMessage)
                }

                override fun onResponse(
                    call: HttpCall<ApiResponse<SearchAppletResponse>>,
                    response: HttpResponse<ApiResponse<SearchAppletResponse>>
                ) {
                    if (response.isSuccessful) {
                        callback.onSuccess(response.body!!.data)
                    } else {
                        val responseCode = response.code
                        val responseErrorMsg = response.errorBody?.string()
                        if (responseCode == 404) {
                            callback.onError(responseCode, application.getString(StringRes.resource_not_found))
                        } else {
                            val responseError = getResponseError(responseErrorMsg)
                            callback.onError(responseCode, responseError?.error ?: "")
                        }
                    }
                }
            })
    }

    /**
     * 开启小程序
     */
    fun startApp(context: Context, appId: String, sequence: Int? = null) {
        // The cast picks the Map overload, because a bare null would be ambiguous against the
        // StartParams overload.
        startApp(context, appId, sequence, null as Map<String, String>?)
    }

    fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean = false,
        targetAppId: String = ""
    ) {
        FinAppTrace.d(TAG, "startApplet startAppletDecryptRequest : $startAppletDecryptRequest")

        // Only the version and license checks run here, with no identifiers, since none are known
        // before decryption.
        if (!checkBeforeStartApp(context, "", null, null, null)) {
            return
        }

        val info = startAppletDecryptRequest.info
        if (info.length < 1) {
            doOnAppletStartFail(context, "", -1, "", "", StringRes.qr_code_info_empty)
            return
        }

        // The decrypt call is given the encrypted text and its length. A null or blank result is
        // reported as a decrypt failure.
        val decryptInfo = FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeAESContent(info, info.length)
        FinAppTrace.d(TAG, "startApplet decryptInfo : $decryptInfo")
        if (decryptInfo.isNullOrBlank()) {
            doOnAppletStartFail(context, "", -1, "", "", StringRes.qr_code_decrypt_failed)
            return
        }

        // Malformed JSON is turned into null so it takes the parse-failure path instead of
        // throwing.
        val decryptBean = try {
            gSon.fromJson<StartAppletDecryptInfo>(decryptInfo, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (decryptBean == null) {
            doOnAppletStartFail(context, "", -1, "", "", StringRes.qr_code_info_parse_failed)
            return
        }

        val type = decryptBean.type

        if (type.isNullOrBlank()) {
            doOnAppletStartFail(context, "", -1, "", "", StringRes.applet_type_empty)
            return
        }

        // Only these five type values are accepted. Anything else, including a different letter
        // case, is rejected.
        if (type != "trial" && type != "temporary" && type != "review" && type != "release" && type != "development") {
            doOnAppletStartFail(context, "", -1, "", "", StringRes.applet_type_invalid)
            return
        }

        val apiServer = decryptBean.apiServer ?: ""
        val store = finStores.findStore(apiServer)

        // targetAppId only fills a missing appId and never overrides one already present in the
        // decrypted info.
        if (isFromManager) {
            decryptBean.fromManager = isFromManager
            if (targetAppId.isNotEmpty()) {
                val id = decryptBean.appId
                if (id.isNullOrEmpty()) {
                    decryptBean.appId = targetAppId
                }
            }

        }

        val appId = decryptBean.appId ?: ""
        // Trial, temporary and development starts are debounced and validated on codeId, while
        // release and review starts use appId. Trial failures open the type-info screen, and the
        // other types go through doOnAppletStartFail. Every successful branch stores the original
        // encrypted info as mopQrCodeSign before handing off to the store.
        when (type) {
            "trial" -> {
                val codeId = decryptBean.codeId ?: ""

                if (!checkStartAppInterval(codeId)) {
                    return
                }

                if (codeId.isBlank()) {
                    doOnTrialAppletStartFail(context, StringRes.trial_applet_start_failed_title, StringRes.code_id_empty)
                } else {
                    if (store == null) {
                        doOnTrialAppletStartFail(context, StringRes.server_mismatched_title, StringRes.server_mismatched_message)
                    } else {
                        decryptBean.mopQrCodeSign = info
                        store.startApplet(context, decryptBean)
                    }
                }
            }

            "temporary", "development" -> {
                val codeId = decryptBean.codeId ?: ""

                if (!checkStartAppInterval(codeId)) {
                    return
                }

                if (codeId.isBlank()) {
                    doOnAppletStartFail(context, appId, -1, type, apiServer, StringRes.code_id_empty)
                } else {
                    if (store == null) {
                        doOnAppletStartFail(context, appId, -1, type, apiServer, StringRes.server_mismatched_message)
                    } else {
                        decryptBean.mopQrCodeSign = info
                        store.startApplet(context, decryptBean)
                    }
                }
            }
            "release", "review" -> {
                if (!checkStartAppInterval(appId)) {
                    return
                }

                if (appId.isBlank()) {
                    doOnAppletStartFail(context, appId, -1, type, apiServer, StringRes.app_id_empty)
                } else {
                    if (store == null) {
                        doOnAppletStartFail(context, appId, -1, type, apiServer, StringRes.server_mismatched_message)
                    } else {
                        decryptBean.mopQrCodeSign = info
                        store.startApplet(context, decryptBean)
                    }
                }
            }
        }


    }

    fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>?) {
        if (qrCode.isEmpty()) {
            callback?.onError(-1, "二维码内容无效")
            return
        }

        // isNetworkUrl accepts only http and https URLs, so other schemes are rejected with the
        // same message as empty input.
        if (!URLUtil.isNetworkUrl(qrCode)) {
            callback?.onError(-1, "二维码内容无效")
            return
        }

        // Uses the same '#' and '+' escaping as getUri, so a query placed after '#' can still be
        // read.
        var uri = Uri.parse(qrCode.replaceFirst("#", "%23").replace("+", "%2B"))
        var info = uri?.getQueryParameter("info")

        // Called only after info has been checked as non-blank. onSuccess means the launch was
        // requested; failures inside startApplet never reach this callback.
        fun launchApplet() {
            startApplet(context, StartAppletDecryptRequest(info!!))
            callback?.onSuccess("success")
        }

        if (info.isNullOrBlank()) {
            // Without an info parameter, the QR URL is resolved through the server on a background
            // thread. getUri has already reported its own errors, so a null result simply stops
            // here.
            runAsync {
                uri = getUri(uri, callback)
                uri ?: return@runAsync
                info = uri?.getQueryParameter("info")
                if (info.isNullOrBlank()) {
                    callback?.onError(-1, "二维码内容无效,$info")
                } else {
                    launchApplet()
                }
            }
        } else {
            launchApplet()
        }
    }


    fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        // Skips the debounce. The applet is forced to "temporary" with "0.0.0" versions, and
        // "localAssetsApplets" marks both md5 and the store config names.
        if (!checkBeforeStartApp(context, appInfo.appId, appInfo.sequence, "temporary", null)) return
        appInfo.apply {
            appType = "temporary"
            appPath = ""
            appVersion = "0.0.0"
            frameworkVersion = "0.0.0"
            md5 = "localAssetsApplets"
            FinStoreConfig(
                finAppConfig.sdkKey, finAppConfig.sdkSecret, "localAssetsApplets", "localAssetsApplets",
                finAppConfig.apiPrefix,
                finAppConfig.sdkFingerprint,
                "MD5"
            ).also {
                finStoreConfig = it
            }
        }
        // The IPC start is issued before the applet info is saved as JSON.
        AppletIpcClient.startApplet(context, appInfo, true, false)
        AppletIpcClient.saveAppletInfo(appInfo.appId, gSon.toJson(appInfo), true, false)
    }

    fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String,
        appletPassword: String,
        appletUseCache: Boolean
    ) {
        // The offline license is checked first and only shows a toast, unlike the failure path
        // used by checkBeforeStartApp.
        if (!FinAppClient.checkOfflineLicense()) {
            Toast.makeText(context, StringRes.license_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val appId = appInfo.appId
        // Passing a runtime domain makes the applet "release"; without one it is "temporary".
        val appType = if (appRuntimeDomain == null) "temporary" else "release"
        if (!checkBeforeStartApp(context, appInfo.appId, appInfo.sequence, appType, null)) {
            return
        }
        appInfo.apply {
            this.appType = appType
            this.appPath = ""
            this.appVersion = "0.0.0"
            this.frameworkVersion = "0.0.0"
            this.md5 = "localApplets"
            this.packages = packages
            if (appRuntimeDomain != null) {
                // The domain is stored as JSON text under finStoreApp.appRuntimeDomain inside
                // info.
                this.info = mapOf("finStoreApp" to mapOf("appRuntimeDomain" to gSon.toJson(appRuntimeDomain)))
            }
            finStoreConfig = FinStoreConfig(
                finAppConfig.sdkKey, finAppConfig.sdkSecret, "localApplets", "localApplets",
                finAppConfig.apiPrefix,
                finAppConfig.sdkFingerprint,
                "MD5"
            )
        }

        Log.d(TAG, "startLocalApplet:$appId")
        val appletLoadedCallback = LocalAppletReady(context, appInfo)
        val localAppletLoader = LocalAppletLoader(
            this,
            appletPath,
            appInfo,
            context,
            appId,
            appletPassword,
            appletUseCache,
            appletLoadedCallback
        )
        // An already loaded framework is reused only when the caller allows the cache. Otherwise
        // FrameworkLoader.load gets frameworkPath and a FrameworkUnzipCallback that wraps the
        // applet loader.
        if (FrameworkLoader.isLoaded(context) && frameworkUseCache) {
            localAppletLoader.start()
        } else {
            Log.d(TAG, "unzip framework")
            FrameworkLoader.load(context, frameworkPath, FrameworkUnzipCallback(localAppletLoader, context))
        }
    }

    /**
     * Unlike startApp, this path runs neither checkBeforeStartApp nor the debounce. A store
     * mismatch is reported with type "trial".
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val store = finStores.findStore(apiServer)
        if (store == null) {
            doOnAppletStartFail(context, finAppInfo.appId ?: "", finAppInfo.sequence.nullOrDefault(-1), "trial", apiServer, StringRes.server_mismatched_message)
            return
        }
        store.startTrialAppDirectly(context, finAppInfo)
    }

    /**
     * 开启小程序
     *
     * @param appId 小程序ID
     * @param sequence 小程序序列号
     * @param startParams 启动小程序携带的参数
     * [path] 打开的页面路径
     * [query] 打开页面所携带的 query
     * [scene] 场景信息
     */
    fun startApp(context: Context, appId: String, sequence: Int? = null, startParams: Map<String, String>?) {
        // When isNullOrLessThan(sequence, 0) holds, the start is a release start; otherwise it is
        // a review start. The other appId overloads use the same rule.
        val type = if (isNullOrLessThan(sequence, 0)) {
            "release"
        } else {
            "review"
        }
        // An empty map is treated like null. Missing "path", "query" or "scene" keys leave the
        // matching StartParams field null.
        if (startParams.isNullOrEmpty()) {
            startApp(context, finStores.defaultApiServer(), appId, sequence, type, null, null, null)
        } else {
            startApp(
                context, finStores.defaultApiServer(), appId, sequence, type,
                FinAppInfo.StartParams(startParams["path"], startParams["query"], startParams["scene"]),
                null, null
            )
        }
    }

    /**
     * 开启小程序
     *
     * @param appId 小程序ID
     * @param sequence 小程序序列号
     * @param startParams 启动小程序携带的参数
     * @param fromAppId 由哪个小程序打开
     */
    fun startApp(
        context: Context, appId: String, sequence: Int? = null,
        startParams: FinAppInfo.StartParams?, fromAppId: String? = null
    ) {
        val type = if (isNullOrLessThan(sequence, 0)) {
            "release"
        } else {
            "review"
        }
        startApp(context, finStores.defaultApiServer(), appId, sequence, type, startParams, fromAppId, null)
    }

    /**
     * 开启小程序
     *
     * @param appId 小程序ID
     * @param sequence 小程序序列号
     * @param startParams 启动小程序携带的参数
     * @param fromAppId 由哪个小程序打开
     * @param apiServer 从哪个服务器下载并启动小程序
     */
    fun startApp(
        context: Context, apiServer: String, appId: String, sequence: Int? = null,
        startParams: FinAppInfo.StartParams?, fromAppId: String? = null
    ) {
        val type = if (isNullOrLessThan(sequence, 0)) {
            "release"
        } else {
            "review"
        }
        startApp(context, apiServer, appId, sequence, type, startParams, fromAppId, null)
    }

    /**
     * 开启小程序
     *
     * @param appId 小程序ID
     * @param sequence 小程序序列号
     * @param appType 小程序类型
     * @param startParams 启动小程序携带的参数
     * @param fromAppId 由哪个小程序打开
     * @param mopQrCodeSign 二维码加密信息
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?
    ) {
        // Resolves the store here so that a mismatch is reported with the caller's apiServer,
        // before any check or debounce runs.
        val store = finStores.findStore(apiServer)
        if (store == null) {
            doOnAppletStartFail(
                context,
                appId,
                sequence.nullOrDefault(-1),
                appType,
                apiServer,
                StringRes.server_mismatched_message
            )
            return
        }
        startApp(context, store, appId, sequence, appType, startParams, fromAppId, mopQrCodeSign)
    }

    private fun startApp(
        context: Context,
        store: FinStore,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?
    ) {
        // The checks run before the debounce, so a failed license or version check does not
        // reserve the appId for two seconds.
        if (!checkBeforeStartApp(context, appId, sequence, appType, store)) {
            return
        }

        if (!checkStartAppInterval(appId)) {
            return
        }

        store.startApp(context, appId, appType, sequence, startParams, fromAppId, mopQrCodeSign)
    }

    companion object {
        private const val TAG = "FinAppManager"
    }

}

/** The running form of a saved applet record, with the config of the store that serves it (if known). */
internal fun toFinAppInfo(applet: FinApplet, storeConfig: FinStoreConfig?): FinAppInfo = FinAppInfo().also {
    // Copies the stored applet record field by field into a fresh FinAppInfo.
    it.appId = applet.id
    it.codeId = applet.codeId
    it.appType = applet.appletType
    it.userId = applet.developer
    it.developerStatus = applet.developerStatus
    it.appPath = applet.path
    it.appAvatar = applet.icon
    it.appDescription = applet.description
    it.appTitle = applet.name
    it.appThumbnail = applet.thumbnail
    it.appVersion = applet.version
    it.appVersionDescription = applet.versionDescription
    it.sequence = applet.sequence
    // The gray-release flag becomes grayVersion.
    it.grayVersion = applet.inGrayRelease
    it.groupId = applet.groupId
    it.groupName = applet.groupName
    it.info = applet.info
    // With no config, finStoreConfig keeps FinAppInfo's default value.
    storeConfig?.let { config -> it.finStoreConfig = config }
    // A missing framework version becomes "", matching what the path helpers use.
    it.frameworkVersion = applet.frameworkVersion ?: ""
    it.md5 = applet.fileMd5
    it.packages = applet.packages
}
