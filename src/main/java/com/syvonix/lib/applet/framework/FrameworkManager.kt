/*
 * Fetches a framework description for applets from the store's API server, downloads the matching
 * archive when needed, and unpacks it into a per-version folder. getFrameworkInfo asks the server
 * for the description, optionally in encrypted form that must echo a random trace id. It then
 * calls checkFrameworkUpdate to decide whether the archives folder already holds that version. A
 * download goes through startDownload, which queues a FinRequest in the shared FinRequestManager
 * keyed by URL, while downloadFramework writes the body to disk, verifies it and reports each
 * failure with its own code. The saved archive is then handed to FrameworkUnzipTask, which
 * extracts it on the AsyncTask thread pool and reports through UnzipCallback.
 */
package com.syvonix.lib.applet.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.extensions.addCommonHeaders
import com.syvonix.lib.applet.extensions.addHttpLoggingInterceptor
import com.syvonix.lib.applet.extensions.runAsync
import com.syvonix.lib.applet.extensions.setCookieJar
import com.syvonix.lib.applet.extensions.sslSocketCompat
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.remote.service.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.request.cache.FinRequest
import com.syvonix.lib.applet.request.cache.FinRequestManager
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtil as IoUtils
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Each instance owns one HTTP client and one request manager, so every download started from it
 * shares them; application and finStoreConfig choose the store-specific storage folders, request
 * headers and API server.
 */
class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Built on first use; each of connect, read and write gets its own 100 second limit, and the
     * logging interceptor is given the config's debug flag.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(100, TimeUnit.SECONDS)
            readTimeout(100, TimeUnit.SECONDS)
            writeTimeout(100, TimeUnit.SECONDS)
            addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            sslSocketCompat()
            setCookieJar()
        }.build()
    }

    /**
     * Single owner of pending downloads: startDownload enqueues here, and every success or failure
     * of downloadFramework is reported back here, never straight to the caller's FinCallback.
     */
    private val finRequestManager: FinRequestManager<File> by lazy {
        FinRequestManager<File>()
    }

    /**
     * Reports a failure to the manager, which decides what happens next; the lambda lets it run
     * downloadFramework again with the same arguments and the request it supplies. Codes used: -2
     * network error, -3 no file written, -4 MD5 mismatch, -5 non-200 status, -6 exception while
     * enqueuing.
     */
    private fun enqueueDownload(
        code: Int,
        msg: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appType: String,
        request: FinRequest<File>
    ) {
        finRequestManager.handleFailure(code, msg, request) {
            downloadFramework(
                url, md5, version, sequence, path, appId, appType, it
            )
        }
    }

    /**
     * The key is the download URL at its one call site, the same string the FinRequest was created
     * with in startDownload.
     */
    private fun cacheFile(key: String, file: File) {
        finRequestManager.handleSuccess(key, file, 10)
    }

    /**
     * OkHttp's enqueue runs the callbacks on its dispatcher threads, so every outcome reaches the
     * manager from a background thread and after this method has returned.
     */
    private fun downloadFramework(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appType: String,
        request: FinRequest<File>,
    ) {
        FinAppTrace.trace(appId, "download_framework_start")
        try {
            client.newCall(request.request).enqueue(object : Callback {
                // Covers connection errors and timeouts; the event is recorded only for release
                // applets (see recordEvent).
                override fun onFailure(call: Call, e: IOException) {
                    val message = e.message
                    FinAppTrace.d("FrameworkManager", "onFailure message : $message")
                    enqueueDownload(-2, "基础库下载失败，$message", url, md5, version, sequence, path, appId, appType, request)
                    recordEvent(url, message.orEmpty(), appId, appType)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    //保存到指定文件夹中
                    var frameworkFile: File? = null
                    // getFrameworkInfo passes this same folder as path, so creating it here lets
                    // the FileOutputStream below succeed; if it still cannot be created, opening
                    // the stream throws, frameworkFile stays null and the case ends as -3.
                    val frameworkFolder = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
                    if (!File(frameworkFolder).exists()) {
                        try {
                            File(frameworkFolder).mkdirs()
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }

                    // For example, path "/data/fw", version "1.2.0" and sequence 7 give
                    // "/data/fw/framework-1.2.0-7.zip".
                    val frameworkPath: String  = joinPath(path, buildFrameworkFileName(version, sequence))

                    var inputStream: InputStream? = null
                    var fileOutputStream: FileOutputStream? = null
                    try {
                        inputStream = response.body()!!.byteStream()
                        val file = File(frameworkPath)
                        fileOutputStream = FileOutputStream(file)
                        val buffer = ByteArray(4096)
                        var read: Int
                        // read returns -1 only at end of stream, so the loop copies up to 4096
                        // bytes per pass until the body is exhausted.
                        while (inputStream.read(buffer).also { read = it } >= 0) {
                            fileOutputStream.write(buffer, 0, read)
                        }
                        fileOutputStream.flush()
                        // Set only after the whole body has been copied and flushed; any
                        // IOException during the copy leaves it null.
                        frameworkFile = file
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        IoUtils.closeAll(inputStream, fileOutputStream)
                    }

                    // The status code is examined after the copy: 200 goes on to the file and MD5
                    // checks, and any other code is reported as -5 with the HTTP reason phrase.
                    val responseCode = response.code()
                    if (responseCode == 200) {
                        when {
                            frameworkFile == null -> {
                                enqueueDownload(-3, "基础库下载失败，基础库文件不存在", url, md5, version, sequence, path, appId, appType, request)
                            }
                            // An empty md5 from the server skips verification entirely; otherwise
                            // the written file's digest must match exactly.
                            md5.isNotEmpty() && md5 != FileUtil.getFileMd5(frameworkFile) -> {
                                enqueueDownload(-4, "基础库下载失败，MD5校验失败", url, md5, version, sequence, path, appId, appType, request)
                            }
                            else -> {
                                FinAppTrace.trace(appId, "download_framework_done")
                                cacheFile(url, frameworkFile)
                            }
                        }
                    } else {
                        val message = response.message() ?: ""
                        FinAppTrace.d("FrameworkManager", "$responseCode, $message")
                        enqueueDownload(-5, "基础库下载失败，$message", url, md5, version, sequence, path, appId, appType, request)
                        recordEvent(url, message, appId, appType)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            val localizedMessage = e.localizedMessage
            FinAppTrace.d("FrameworkManager", localizedMessage)
            enqueueDownload(-6, "基础库下载失败，$localizedMessage", url, md5, version, sequence, path, appId, appType, request)
        }
    }

    /**
     * A blank URL fails at once with -1 through the callback, without touching the manager.
     * Otherwise the callback travels inside the FinRequest, and the lambda given to enqueue is
     * what starts the actual transfer, whenever the manager chooses to run it.
     */
    private fun startDownload(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appType: String,
        callback: FinCallback<File>,
    ) {
        if (url.isBlank()) {
            callback.onError(-1, "基础库下载地址无效")
            return
        }

        val requestBuilder = Request.Builder().apply {
            // Common headers come from the store config's SDK key, fingerprint and crypt type, and
            // are added to every framework download.
            addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            url(url)
        }
        val request = FinRequest(url, requestBuilder.build(), callback)
        finRequestManager.enqueue(request) {
            downloadFramework(url, md5, version, sequence, path, appId, appType, request)
        }
    }

    /**
     * Only release applets are recorded. Details this class does not have, such as the applet
     * version, organ id and framework version, are sent as empty strings, 0 or false.
     */
    private fun recordEvent(url: String, message: String, appId: String, appType: String) {
        if (appType != "release") {
            return
        }
        eventRecorder.recordAccessException(
            appletId = appId,
            appletVersion = "",
            sequence = 0,
            isGray = false,
            frameworkVersion = "",
            organId = "",
            apiUrl = finStoreConfig.apiServer,
            url = url,
            desc = message,
            timeStamp = System.currentTimeMillis()
        )
    }

    /**
     * A negative sequence is clamped to 0, so version "2.0" with sequence -3 gives
     * "framework-2.0-0.zip", and a null sequence gives "framework-2.0.zip". The shared
     * "framework-<version>" prefix is what checkFrameworkUpdate and FrameworkUnzipTask match on.
     */
    fun buildFrameworkFileName(version: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$version.zip"
        } else {
            "framework-$version-${Math.max(sequence, 0)}.zip"
        }
    }

    /**
     * This is a plain concatenation, so an archivePath that already ends in "/" yields a doubled
     * separator.
     */
    fun joinPath(archivePath: String, archiveFileName: String): String {
        return archivePath + "/" + archiveFileName
    }

    /**
     * Called from the unzip listener, and therefore on whatever thread ZipUtils reports from.
     */
    interface UnzipCallback {
        fun onFailure()
        fun onSuccess()
    }

    /**
     * The paths are resolved in the constructor on the calling thread. The Boolean result only
     * reaches onResult; the caller learns the unzip outcome through UnzipCallback.
     */
    private class FrameworkUnzipTask(context: Context,
                                     finStoreConfig: FinStoreConfig,
                                     private val frameworkInfo: FrameworkInfo,
                                     private val callback: UnzipCallback?)
        : AsyncTask<String, Void, Boolean>() {

        /**
         * Extraction target, one folder per framework version within the store.
         */
        private val frameworkPath = StorageUtil.getFrameworkPath(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath
        private val storePath : String = StorageUtil.getFrameworkArchivesPath(context, finStoreConfig.storeName)

        /** params may name the archive to unzip, as a download gives it; else the folder is searched. */
        override fun doInBackground(vararg params: String): Boolean {
            val frameworkFolder = File(storePath)
            // Explicit archive paths take priority; with none, every file in the archives folder
            // is a candidate, and a missing folder yields null.
            val frameworkFiles = if (params.isNotEmpty()) {
                params.map { File(it) }.toTypedArray()
            } else if (frameworkFolder.exists()) {
                frameworkFolder.listFiles()
            } else null

            val frameworkFile = when {
                frameworkFiles != null && frameworkFiles.isNotEmpty() -> {
                    if (frameworkInfo.version.isNotBlank()) {
                        // Prefers the first file named for this version and falls back to the
                        // first candidate. With version "1.2" and files framework-1.1-3.zip and
                        // framework-1.2-5.zip, the second is chosen.
                        frameworkFiles.find { it.name.startsWith("framework-" + frameworkInfo.version) } ?: frameworkFiles[0]
                    } else {
                        frameworkFiles[0]
                    }
                }
                else -> null
            }
            // With no candidate the task ends with false; no listener method runs in this case.
            if (frameworkFile == null) {
                return false
            }
            FinAppTrace.d("FrameworkManager", "unzip start")
            // The fourth argument is an MD5 of a fixed prefix joined to the version, so its value
            // differs for each framework version.
            ZipUtils.unzip(frameworkFile.absolutePath, frameworkPath, Md5Utils.md5("miniprogram" + frameworkInfo.version), null, object : UnzipListener {

                override fun onFailure(msg: String?) {
                    FinAppTrace.d("FrameworkManager", "onFailure : $msg")
                    callback?.onFailure()
                }

                override fun onStarted() {
                    FinAppTrace.d("FrameworkManager", "onStarted")
                }

                override fun onSuccess() {
                    FinAppTrace.d("FrameworkManager", "onSuccess")
                    callback?.onSuccess()
                }
            })
            // True means the unzip was started, not that it succeeded; success or failure is
            // signalled through the listener above.
            return true
        }

        /**
         * Runs on the main thread after doInBackground, and a null result is treated as false.
         */
        override fun onPostExecute(result: Boolean?) {
            onResult(result ?: false)
        }

        /**
         * Hook that receives the task result; it is empty here.
         */
        protected open fun onResult(result: Boolean) {

        }
    }

    /**
     * 基础库更新
     */
    @SuppressLint("CheckResult")
    fun getFrameworkInfo(appId: String, appType: String, organId: String, frameworkVersion: String, onSuccess: (FrameworkInfo) -> Unit, onFailure: (String) -> Unit) {
        // Sent with the encrypted request; a decrypted reply whose uuid does not equal it is
        // rejected as a decryption failure.
        val traceId = UUID.randomUUID().toString()
        // Shared by both request paths. It rejects a missing version or a blank download URL. If a
        // matching archive already exists, it reports success with no download and no unzip;
        // otherwise it downloads, unzips and only then reports success.
        val onGetFrameworkSuccess : (FrameworkInfo?) -> Unit = onGetFrameworkSuccess@{ frameworkInfo ->
            if (frameworkInfo == null || frameworkInfo.version.isNullOrBlank()) {
                onFailure("基础库版本号无效")
            } else {
                val version = frameworkInfo.version
                val downUrl = frameworkInfo.downUrl
                if (downUrl.isBlank()) {
                    onFailure("基础库下载地址无效")
                    return@onGetFrameworkSuccess
                }

                checkFrameworkUpdate(version, frameworkInfo.downMd5) { needDown ->
                    if (needDown) {
                        // Relative URLs are appended to the API server as-is, for example
                        // "/fw/a.zip" becomes apiServer + "/fw/a.zip", with no separator added.
                        val tempDownUrl: String = if (URLUtil.isNetworkUrl(downUrl)) {
                            downUrl
                        } else {
                            finStoreConfig.apiServer + downUrl
                        }

                        startDownload(
                            tempDownUrl,
                            frameworkInfo.downMd5,
                            version,
                            frameworkInfo.sequence,
                            StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName),
                            appId,
                            appType,
                            object : FinCallback<File> {

                                override fun onError(code: Int, error: String) {
                                    FinAppTrace.e("FrameworkManager", "downloadFramework : $code, $error")
                                    onFailure(error)
                                }

                                override fun onProgress(code: Int, info: String) {
                                }

                                // The delivered file is passed as the archive, so the unzip task
                                // extracts exactly this download instead of searching the folder.
                                override fun onSuccess(result: File) {
                                    FinAppTrace.d("FrameworkManager", "downloadFramework onSuccess")
                                    FinAppTrace.trace(appId, "unzip_framework_start")
                                    unzipFramework(frameworkInfo, object : UnzipCallback {

                                        override fun onFailure() {
                                            onFailure.invoke("基础库解压失败")
                                        }

                                        override fun onSuccess() {
                                            FinAppTrace.trace(appId, "unzip_framework_done")
                                            onSuccess.invoke(frameworkInfo)
                                        }

                                    }, result)
                                }
                            })
                    } else {
                        // The existing archive is assumed to be already extracted; this path
                        // starts no unzip.
                        onSuccess(frameworkInfo)
                    }
                }
            }
        }

        FinAppTrace.trace(appId, "get_framework_info_start")
        // Encrypted mode wraps the payload in EncryptInfo, which must be decrypted with the
        // store's SDK secret before use.
        if (finStoreConfig.encryptServerData) {
            ApiServiceFactory.encryptedApiService()
                .getEncryptedFrameworkInfo(gSon.toJson(finStoreConfig), "", organId, sdkVersion = "2.35.9", uuid = traceId)
                .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {

                override fun onResponse(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>) {
                    if (response.isSuccessful) {
                        val responseBody = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                        FinAppTrace.trace(appId, "get_framework_info_done")
                        val uuidDataInfo = responseBody.data?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                        // Both a failed decryption (null) and a mismatched trace id take the same
                        // failure path.
                        if (uuidDataInfo != null && uuidDataInfo.uuid == traceId) {
                            onGetFrameworkSuccess(uuidDataInfo.data)
                        } else {
                            onFailure.invoke("数据解密失败")
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorBody = response.errorBody()
                        val responseError = errorBody?.string()
                        // Used only for the log: it takes the parsed error field when that field
                        // is non-blank, and the raw body text otherwise; the caller always gets
                        // the fixed message.
                        val t = Throwable(responseError.getResponseError()?.error?.ifBlank { responseError } ?: responseError)
                        FinAppTrace.e("FrameworkManager", "getFramework : " + t.localizedMessage)
                        onFailure.invoke("基础库详情接口请求失败")
                    }
                }

                override fun onFailure(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FinAppTrace.e("FrameworkManager", "getFramework : " + t.localizedMessage)
                    onFailure.invoke("基础库详情接口请求失败")
                }
            })
        } else {
            // Plain mode uses the response data directly, with no trace id check.
            ApiServiceFactory.apiService().getFrameworkInfo(gSon.toJson(finStoreConfig), "", organId, sdkVersion = "2.35.9")
                .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                    override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        FinAppTrace.e("FrameworkManager", "getFramework : " + t.localizedMessage)
                        onFailure.invoke("基础库详情接口请求失败")
                    }

                    override fun onResponse(call: RetrofitCall<ApiResponse<FrameworkInfo>>, response: RetrofitResponse<ApiResponse<FrameworkInfo>>) {
                        if (response.isSuccessful) {
                            val responseBody = response.body() as ApiResponse<FrameworkInfo>
                            FinAppTrace.trace(appId, "get_framework_info_done")
                            onGetFrameworkSuccess(responseBody.data)
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            val errorBody = response.errorBody()
                            val responseError = errorBody?.string()
                            val t = Throwable(responseError.getResponseError()?.error?.ifBlank { responseError } ?: responseError)
                            FinAppTrace.e("FrameworkManager", "getFramework : " + t.localizedMessage)
                            onFailure.invoke("基础库详情接口请求失败")
                        }
                    }
                })
        }
    }

    /**
     * The first file whose name starts with "framework-<version>" decides the result: a matching
     * MD5 gives false (no download needed), any other digest gives true. A missing or empty
     * folder, or no matching name, also gives true. onComplete is invoked from within runAsync's
     * block, not on the caller's stack.
     */
    fun checkFrameworkUpdate(frameworkVersion: String, downMd5: String, onComplete: (Boolean) -> Unit) {
        FinAppTrace.d("FrameworkManager", "checkFrameworkUpdate : $frameworkVersion")
        runAsync {
            val frameworkFolder = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
            val frameworkFiles: Array<File>? = File(frameworkFolder).listFiles()
            if (frameworkFiles != null && frameworkFiles.isNotEmpty()) {
                frameworkFiles.forEach {
                    if (it.name.startsWith("framework-$frameworkVersion")) {
                        if (FileUtil.getFileMd5(it) == downMd5) {
                            FinAppTrace.d("FrameworkManager", "A framework with the same version already exists!")
                            onComplete(false)
                        } else {
                            FinAppTrace.d("FrameworkManager", "A framework with the same version md5 check failed")
                            onComplete(true)
                        }
                        // This return leaves the runAsync block, so onComplete runs exactly once
                        // even when several files match.
                        return@runAsync
                    }
                }
            }
            onComplete(true)
        }
    }

    /** A download passes the archive it saved, which is then unzipped and no other. */
    fun unzipFramework(frameworkInfo: FrameworkInfo, callback: UnzipCallback?, archive: File? = null) {
        // With no archive, listOfNotNull produces an empty vararg and the task searches the
        // archives folder; AsyncTask.THREAD_POOL_EXECUTOR lets several unzips run in parallel.
        FrameworkUnzipTask(application, finStoreConfig, frameworkInfo, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *listOfNotNull(archive?.absolutePath).toTypedArray())
    }
}
