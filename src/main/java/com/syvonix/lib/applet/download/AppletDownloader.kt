/*
 * Downloads an applet's main zip or one of its subpackages over OkHttp, saves the body in a
 * per-applet archive folder and hands the resulting File to callers through FinRequestManager. The
 * three public entry points turn nullable fields from FinAppInfo or FinApplet into plain values,
 * build a request with the store's common headers, and enqueue a FinRequest keyed by the download
 * URL. The manager runs the supplied block, which starts downloadApplet or downloadSubpackage.
 * Each OkHttp callback streams the body to disk, then posts to the main thread to check the file's
 * MD5 and report success through handleSuccess. Every failure goes through handleFailure with a
 * block that re-runs the same download, and failures of release applets are also recorded as
 * access exceptions.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.extensions.addCommonHeaders
import com.syvonix.lib.applet.extensions.addHttpLoggingInterceptor
import com.syvonix.lib.applet.extensions.getSubpackageName
import com.syvonix.lib.applet.extensions.nullOrDefault
import com.syvonix.lib.applet.extensions.setCookieJar
import com.syvonix.lib.applet.extensions.sslSocketCompat
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.request.cache.FinRequest
import com.syvonix.lib.applet.request.cache.FinRequestManager
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtil
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Holds one lazily built OkHttpClient, one main-thread Handler and one FinRequestManager, so all
 * downloads started through an instance share them.
 */
class AppletDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Built on the first download. The logging interceptor is switched by
     * finAppConfig.isDebugMode, and the SSL and cookie-jar setup come from project extensions on
     * the builder.
     */
    private val client: OkHttpClient by lazy {
        val clientBuilder = OkHttpClient.Builder().apply {
            // 100-second timeouts
            connectTimeout(100, TimeUnit.SECONDS)
            readTimeout(100, TimeUnit.SECONDS)
            writeTimeout(100, TimeUnit.SECONDS)
            addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            sslSocketCompat()
            setCookieJar()
        }
        clientBuilder.build()
    }

    /**
     * Moves MD5 checking and the success or failure hand-off from OkHttp's callback thread onto
     * the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Every FinRequest here is keyed by its download URL, and both success paths call
     * handleSuccess with that same URL.
     */
    private val finRequestManager: FinRequestManager<File> by lazy { FinRequestManager<File>() }

    /**
     * Names the main package archive inside the archive folder, so appId "app1" gives "app1.zip".
     */
    fun getZipFileName(appId: String): String {
        return "$appId.zip"
    }

    /**
     * Strips at most one trailing slash before joining, so exactly one separator sits between the
     * parts: "/x/arch/" and "a.zip" give "/x/arch/a.zip", and so do "/x/arch" and "a.zip".
     */
    fun joinPath(archivePath: String, archiveFileName: String): String {
        return archivePath.removeSuffix("/") + "/" + archiveFileName
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the check. Appending the
     * separator to the folder stops sibling prefixes from passing: for folder "/d/app",
     * "/d/app/a.zip" passes, but "/d/app2/a.zip" fails, and so does "/d/app/../b.zip", whose
     * canonical form is "/d/b.zip".
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val folderPath = folder.canonicalPath.removeSuffix(File.separator) + File.separator
        return file.canonicalPath.startsWith(folderPath)
    }

    /**
     * Entry point for a subpackage described by FinAppInfo. Null strings become empty and a null
     * sequence becomes -1 before the shared package path runs.
     */
    fun downloadAppInfoPackage(
        finAppInfo: FinAppInfo,
        pack: Package,
        callback: FinCallback<File>
    ) {
        val appId = finAppInfo.appId.orEmpty()
        val version = finAppInfo.appVersion.orEmpty()
        // -1 stands in for a missing sequence and is passed on as is to trace and event records.
        val sequence = finAppInfo.sequence.nullOrDefault(-1)
        val appletType = finAppInfo.appType.orEmpty()
        val fileMd5 = finAppInfo.md5.orEmpty()
        val inGrayRelease = finAppInfo.isGrayVersion
        val frameworkVersion = finAppInfo.frameworkVersion.orEmpty()
        val groupId = finAppInfo.groupId.orEmpty()

        requestPackageDownload(
            appId,
            version,
            sequence,
            appletType,
            fileMd5,
            inGrayRelease,
            frameworkVersion,
            groupId,
            pack,
            callback
        )
    }

    /**
     * Downloads the applet's main zip from finApplet.url. A blank URL fails at once with code -1,
     * and nothing is enqueued.
     */
    fun downloadFinApplet(
        finApplet: FinApplet,
        callback: FinCallback<File>
    ) {
        val url = finApplet.url.orEmpty()

        if (url.isBlank()) {
            callback.onError(-1, "Url is blank")
            return
        }

        val appId = finApplet.id.orEmpty()
        val version = finApplet.version.orEmpty()
        val sequence = finApplet.sequence.nullOrDefault(-1)
        val appletType = finApplet.appletType.orEmpty()
        val fileMd5 = finApplet.fileMd5.orEmpty()
        val inGrayRelease = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion.orEmpty()
        val groupId = finApplet.groupId.orEmpty()

        // The request carries sdkKey, fingerprint and cryptType from the store config through
        // addCommonHeaders.
        val request = Request.Builder().run {
            addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            url(url)
            build()
        }
        // The URL doubles as the request key, which is also the key later passed to cacheFile.
        val finRequest = FinRequest<File>(url, request, callback)
        // The block is what the manager runs to perform the download. downloadApplet reports back
        // through finRequest rather than calling the callback directly.
        finRequestManager.enqueue(finRequest) {
            downloadApplet(
                appId,
                version,
                sequence,
                appletType,
                fileMd5,
                inGrayRelease,
                frameworkVersion,
                groupId,
                url,
                finRequest
            )
        }
    }

    /**
     * Uses the same normalisation as downloadFinApplet, but the URL and file name come from pack,
     * not from finApplet.url.
     */
    fun downloadFinAppletPackage(
        finApplet: FinApplet,
        pack: Package,
        callback: FinCallback<File>
    ) {
        val appId = finApplet.id.orEmpty()
        val version = finApplet.version.orEmpty()
        val sequence = finApplet.sequence.nullOrDefault(-1)
        val appletType = finApplet.appletType.orEmpty()
        val fileMd5 = finApplet.fileMd5.orEmpty()
        val inGrayRelease = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion.orEmpty()
        val groupId = finApplet.groupId.orEmpty()

        requestPackageDownload(
            appId,
            version,
            sequence,
            appletType,
            fileMd5,
            inGrayRelease,
            frameworkVersion,
            groupId,
            pack,
            callback
        )
    }

    /**
     * Validates the package info and enqueues a subpackage download. It fails with -1 when fileUrl
     * is blank, and with -2 when both filename and name are blank. Otherwise filename is used as
     * is, or name plus ".zip", so name "pages" gives "pages.zip".
     */
    private fun requestPackageDownload(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        fileMd5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        packageInfo: Package,
        finCallback: FinCallback<File>
    ) {
        val url = packageInfo.fileUrl.orEmpty()

        if (url.isBlank()) {
            finCallback.onError(-1, "File url is blank")
            return
        }

        val filename = packageInfo.filename

        val newFilename = if (filename.isNullOrBlank()) {
            val name = packageInfo.name

            if (name.isNullOrBlank()) {
                finCallback.onError(-2, "Filename is blank")
                // Returns from requestPackageDownload itself, so no request is built or enqueued.
                return
            } else {
                "$name.zip"
            }
        } else {
            filename
        }

        val request = Request.Builder().run {
            addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            url(url)
            build()
        }
        val finRequest = FinRequest<File>(url, request, finCallback)
        finRequestManager.enqueue(finRequest) {
            downloadSubpackage(
                appId,
                version,
                sequence,
                appletType,
                fileMd5,
                inGrayRelease,
                frameworkVersion,
                groupId,
                packageInfo,
                url,
                newFilename,
                finRequest
            )
        }
    }


    /**
     * Passes an applet failure to the manager together with a block that restarts downloadApplet
     * on the FinRequest the manager supplies. The manager then decides whether to re-run the
     * download or report the error.
     */
    private fun enqueueApplet(
        errCode: Int,
        errMsg: String,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        fileMd5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.handleFailure(errCode, errMsg, finRequest) {
            downloadApplet(
                appId,
                version,
                sequence,
                appletType,
                fileMd5,
                inGrayRelease,
                frameworkVersion,
                groupId,
                url,
                it
            )
        }
    }

    /**
     * Works like enqueueApplet for subpackages. It carries packageInfo and the resolved filename
     * so that a re-run writes to the same path.
     */
    private fun enqueueSubpackage(
        errCode: Int,
        errMsg: String,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        fileMd5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        packageInfo: Package,
        url: String,
        filename: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.handleFailure(errCode, errMsg, finRequest) {
            downloadSubpackage(
                appId,
                version,
                sequence,
                appletType,
                fileMd5,
                inGrayRelease,
                frameworkVersion,
                groupId,
                packageInfo,
                url,
                filename,
                it
            )
        }
    }

    /**
     * Stores the main zip under its URL, with EXPIRED_TIME as the lifetime argument.
     */
    private fun cacheFile(key: String, file: File) {
        finRequestManager.handleSuccess(key, file, EXPIRED_TIME)
    }

    /**
     * Records a failed download with the store's apiServer and the current time in milliseconds.
     * An applet of any other type, including an empty type, is skipped.
     */
    private fun reportDownloadEvent(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errMsg: String
    ) {
        //只有正式版才上报下载事件
        if (appletType != "release") {
            return
        }

        getEventRecorder().recordAccessException(
            appId,
            version,
            sequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            url,
            errMsg,
            System.currentTimeMillis()
        )
    }

    /**
     * Runs the HTTP call for the main zip asynchronously. The error codes that reach handleFailure
     * are -2 for a network failure, -3 when the file could not be written, -4 for an MD5 mismatch
     * and -5 for a non-200 status. Only -2 and -5 are also reported as events.
     */
    private fun downloadApplet(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        fileMd5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        finRequest: FinRequest<File>
    ) {
        FinAppTrace.d(TAG, "downloadApplet finRequest : $finRequest")
        FinAppTrace.trace(appId, "download_applet_start")
        client.newCall(finRequest.request).enqueue(object : Callback {
            // Runs on an OkHttp thread, not the main thread, so handleFailure is called there
            // directly.
            override fun onFailure(call: Call, e: IOException) {
                val errMsg = e.message.orEmpty()
                enqueueApplet(
                    -2,
                    errMsg,
                    appId,
                    version,
                    sequence,
                    appletType,
                    fileMd5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
                )
                // Runs after the failure is handed off, so the event is recorded even if the
                // manager re-runs the download.
                reportDownloadEvent(
                    appId,
                    version,
                    sequence,
                    appletType,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    url,
                    errMsg
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // The folder depends on store name, appId, type, version and MD5, so a different
                // version or MD5 lands in a separate folder.
                val archivePath = StorageUtil.getArchivePath(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    appletType,
                    version,
                    fileMd5
                )
                val file = File(archivePath)

                // A failed mkdirs is only logged. Opening the output stream then fails, and
                // realFile ends up null.
                if (!file.exists()) {
                    try {
                        file.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                val filePath = joinPath(archivePath, getZipFileName(appId))

                var realFile: File? = null

                var input: InputStream? = null
                var output: FileOutputStream? = null

                // The body is copied to disk before the status code is read, so a non-200 response
                // body is also written here before it is treated as an error.
                try {
                    input = response.body()!!.byteStream()
                    realFile = File(filePath)
                    // Rejects a target path that resolves outside the archive folder. The thrown
                    // IOException is caught below like any write error.
                    if (!isInsideFolder(file, realFile)) {
                        throw IOException("Applet file path is outside the archive folder")
                    }
                    output = FileOutputStream(realFile)
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream. A
                    // 0-byte read writes nothing and loops again.
                    val buffer = ByteArray(1024 * 4)

                    while (true) {
                        val len = input.read(buffer)
                        if (len < 0) {
                            break
                        }
                        output.write(buffer, 0, len)
                    }
                    output.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A null realFile is how a write failure reaches the status check, where a 200
                    // status turns it into error -3.
                    realFile = null
                } finally {
                    // Closes both streams whether the copy finished or failed.
                    IOUtil.close(input, output)
                }
                val statusCode = response.code()
                FinAppTrace.d(TAG, "statusCode : $statusCode")
                when (statusCode) {
                    200 -> {
                        // Posts the work so the MD5 hash and the manager calls run on the main
                        // thread. realFile is captured as it stands after the copy.
                        mainHandler.post(object : Runnable {
                            override fun run() {
                                if (realFile == null) {
                                    enqueueApplet(
                                        -3,
                                        "Applet file is null",
                                        appId,
                                        version,
                                        sequence,
                                        appletType,
                                        fileMd5,
                                        inGrayRelease,
                                        frameworkVersion,
                                        groupId,
                                        url,
                                        finRequest
                                    )
                                } else {
                                    // An empty expected MD5 skips verification, so the file is
                                    // accepted on a 200 status alone.
                                    if (fileMd5.isNotEmpty()) {
                                        val actualMd5 = FileUtil.getMd5(realFile)

                                        if (actualMd5 != fileMd5) {
                                            enqueueApplet(
                                                -4,
                                                "md5 check failed",
                                                appId,
                                                version,
                                                sequence,
                                                appletType,
                                                fileMd5,
                                                inGrayRelease,
                                                frameworkVersion,
                                                groupId,
                                                url,
                                                finRequest
                                            )
                                            // Leaves the runnable, so a mismatched file is never
                                            // cached.
                                            return
                                        }
                                    }

                                    // Success is traced before the file is stored in the manager.
                                    FinAppTrace.trace(appId, "download_applet_done")
                                    cacheFile(url, realFile)
                                }
                            }
                        })
                    }
                    else -> {
                        // The HTTP reason phrase is used as the error text, so an empty phrase
                        // gives an empty message.
                        val errMsg = response.message().orEmpty()
                        enqueueApplet(
                            -5,
                            errMsg,
                            appId,
                            version,
                            sequence,
                            appletType,
                            fileMd5,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            url,
                            finRequest
                        )
                        reportDownloadEvent(
                            appId,
                            version,
                            sequence,
                            appletType,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            url,
                            errMsg
                        )
                    }
                }
            }
        })
    }

    /**
     * Does the same as cacheFile and is used for subpackage files.
     */
    private fun storeFile(key: String, file: File) {
        finRequestManager.handleSuccess(key, file, EXPIRED_TIME)
    }

    /**
     * Works like downloadApplet for subpackages, but the codes are shifted by one: -3 for a
     * network failure, -4 for an unwritten file, -5 for an MD5 mismatch and -6 for a non-200
     * status. Messages passed to handleFailure are prefixed "Download failed, ", while the
     * recorded event gets the raw exception or reason text.
     */
    private fun downloadSubpackage(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        fileMd5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        packageInfo: Package,
        url: String,
        filename: String,
        finRequest: FinRequest<File>
    ) {
        FinAppTrace.d(TAG, "downloadSubpackage finRequest : $finRequest")
        // This name is used only to tag trace events for this subpackage.
        val packageName = getSubpackageName(packageInfo.name, packageInfo.root.orEmpty())
        FinAppTrace.trace(appId, packageName, "download_sub_package_start")

        client.newCall(finRequest.request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val errMsg = "Download failed, ${e.message}"
                enqueueSubpackage(
                    -3,
                    errMsg,
                    appId,
                    version,
                    sequence,
                    appletType,
                    fileMd5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    packageInfo,
                    url,
                    filename,
                    finRequest
                )
                reportDownloadEvent(
                    appId,
                    version,
                    sequence,
                    appletType,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    url,
                    e.message.orEmpty()
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // Uses the applet's fileMd5, not the package's, so all subpackages of one applet
                // version share the main zip's folder.
                val archivePath = StorageUtil.getArchivePath(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    appletType,
                    version,
                    fileMd5
                )

                val file = File(archivePath)

                if (!file.exists()) {
                    try {
                        file.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Unlike the main zip, this name comes from the package info, so the containment
                // check below rejects names such as "../x.zip".
                val filePath = joinPath(archivePath, filename)

                var realFile: File? = null

                var input: InputStream? = null
                var output: FileOutputStream? = null

                try {
                    input = response.body()!!.byteStream()
                    realFile = File(filePath)
                    if (!isInsideFolder(file, realFile)) {
                        throw IOException("Package file path is outside the archive folder")
                    }
                    output = FileOutputStream(realFile)
                    val buffer = ByteArray(1024 * 4)

                    while (true) {
                        val len = input.read(buffer)
                        if (len < 0) {
                            break
                        }
                        output.write(buffer, 0, len)
                    }
                    output.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    realFile = null
                } finally {
                    IOUtil.close(input, output)
                }
                val statusCode = response.code()
                FinAppTrace.d(TAG, "statusCode : $statusCode")
                when (statusCode) {
                    200 -> {
                        // The expected hash is the package's own fileMd5, read before posting. An
                        // empty value skips the check.
                        val packageFileMd5 = packageInfo.fileMd5.orEmpty()
                        mainHandler.post(object : Runnable {
                            override fun run() {
                                if (realFile == null) {
                                    enqueueSubpackage(
                                        -4,
                                        "Download failed, Package file is null",
                                        appId,
                                        version,
                                        sequence,
                                        appletType,
                                        fileMd5,
                                        inGrayRelease,
                                        frameworkVersion,
                                        groupId,
                                        packageInfo,
                                        url,
                                        filename,
                                        finRequest
                                    )
                                } else {
                                    if (packageFileMd5.isNotEmpty()) {
                                        val actualMd5 = FileUtil.getMd5(realFile)

                                        if (actualMd5 != packageFileMd5) {
                                            enqueueSubpackage(
                                                -5,
                                                "Download failed, Package file md5 check failed",
                                                appId,
                                                version,
                                                sequence,
                                                appletType,
                                                fileMd5,
                                                inGrayRelease,
                                                frameworkVersion,
                                                groupId,
                                                packageInfo,
                                                url,
                                                filename,
                                                finRequest
                                            )
                                            return
                                        }
                                    }
                                    FinAppTrace.trace(appId, packageName, "download_sub_package_done")
                                    // Stores the file under the package URL, the same key its
                                    // FinRequest was enqueued with.
                                    storeFile(url, realFile)
                                }
                            }
                        })
                    }
                    else -> {
                        val errMsg = "Download failed, ${response.message().orEmpty()}"
                        // Only the unprefixed reason phrase goes to the event record.
                        val body = response.message().orEmpty()
                        enqueueSubpackage(
                            -6,
                            errMsg,
                            appId,
                            version,
                            sequence,
                            appletType,
                            fileMd5,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            packageInfo,
                            url,
                            filename,
                            finRequest
                        )
                        reportDownloadEvent(
                            appId,
                            version,
                            sequence,
                            appletType,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            url,
                            body
                        )
                    }
                }
            }
        })
    }

    companion object {
        private const val TAG = "FinAppDownloader"
        /**
         * Lifetime argument passed to handleSuccess for every stored file. Its unit is whatever
         * FinRequestManager takes it to be.
         */
        private const val EXPIRED_TIME = 10L
    }

}
