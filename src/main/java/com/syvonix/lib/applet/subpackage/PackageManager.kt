/*
 * Finds which package a page belongs to: the main "__APP__" package or a subpackage. It makes sure
 * that package's archive is on disk and extracted into the app's source directory before it
 * reports back through FinCallback. Depending on the holder's mode, archives are copied from
 * assets, taken from the local archive directory, or downloaded over IPC when their MD5 does not
 * match. getPackages fetches the main package before any non-independent subpackage, and
 * checkPreDownloadSubpackages preloads rule-listed packages and reports to the page. A set records
 * package JS names already loaded by the page layer.
 */
package com.syvonix.lib.applet.subpackage

import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.getPathWithoutHtmlSuffix
import com.syvonix.lib.applet.extensions.orDefault
import com.syvonix.lib.applet.extensions.runAsync
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.callback.AppletIpcCallback
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils

import org.json.JSONObject

import java.io.File

private const val TAG = "PackageManager"

/**
 * 分包管理：根据页面路径找到所属分包，按需下载（或从 assets 拷贝）并解压分包，包括 app 主包。
 *
 * @property activity FinAppHomeActivity
 * @property loadedPackageJss HashSet<String>
 * @property packages List<Package?>?
 * @property hasPackages Boolean
 */
internal class PackageManager(private val activity: FinAppHomeActivity) {

    companion object {
        /**
         * Derives the per-package config name; for a package named "sub1" this gives
         * "sub1_subPackageConfig.json", which unzipPackage maps the archive's
         * "__subPackageConfig.json" entry to.
         */
        fun Package.getSubPackageConfigJsonFileName() = "${name}_subPackageConfig.json"
    }

    /**
     * Read from the activity on every access rather than captured once, so later changes to the
     * activity's fields are seen.
     */
    private val appInfo get() = activity.mFinAppInfo

    private val appConfig get() = activity.mAppConfig

    /**
     * Assigned from outside; entries may be null, and every lookup below skips nulls through safe
     * calls.
     */
    var packages: List<Package?>? = null

    /**
     * True only when the list is non-null and has at least one entry; getPackages uses it to
     * choose between package lookup and a plain file check.
     */
    val hasPackages get() = packages?.isNotEmpty() == true

    /**
     * 存储被加载了的 js
     */
    private val loadedPackageJss: HashSet<String> by lazy { HashSet<String>() }

    /**
     * Null or blank names are never considered loaded.
     */
    fun isPackageLoaded(packageJs: String?) =
        if (packageJs.isNullOrBlank()) false else loadedPackageJss.contains(packageJs)

    fun addLoadedPackage(packageJs: String?) {
        if (packageJs.isNullOrBlank()) return
        loadedPackageJss.add(packageJs)
        FinAppTrace.d(TAG, "onPackageLoad $loadedPackageJss")
    }

    /**
     * Matches either name or root; with duplicates the earliest entry in packages wins.
     */
    private fun findPackage(packOrRootOrName: String?): Package? {
        return if (packOrRootOrName.isNullOrBlank()) null else {
            packages?.firstOrNull { it?.name == packOrRootOrName || it?.root == packOrRootOrName }
        }
    }

    /**
     * The main package is recognised only by this literal name, not by any flag on Package.
     */
    fun isAppPackage(pack: Package) = pack.name == "__APP__"

    fun findAppPackage() = packages?.firstOrNull { it != null && isAppPackage(it) }

    /**
     * Compares the page as normalised by getPathWithoutHtmlSuffix with each listed page after
     * replacePluginUrl and removal of ".html"; a listed "pages/a/index.html" therefore matches a
     * request for "pages/a/index", assuming replacePluginUrl leaves it unchanged.
     */
    fun findPackageByPage(page: String?): Package? {
        val realPage = page.getPathWithoutHtmlSuffix()
        return if (realPage.isBlank()) null else packages?.firstOrNull { pack ->
            pack?.pages?.firstOrNull { pagePath ->
                appConfig.replacePluginUrl(pagePath).removeSuffix(".html") == realPage
            } != null
        }
    }

    /**
     * Archive location in the app's archive directory: the package's filename when set, otherwise
     * "<name>.zip", so "sub1" without a filename maps to "sub1.zip".
     */
    private fun resolvePackageFile(pack: Package): File {
        val file = StorageUtil.getPackageArchiveDir(activity, appInfo)
        var fileName = pack.filename
        if (fileName.isNullOrBlank()) {
            fileName = "${pack.name}.zip"
        }
        return File(file, fileName)
    }

    /**
     * Preloads the packages that the page's preload rule lists and reports progress to the page as
     * "onPreloadSubpackages" events.
     */
    fun checkPreDownloadSubpackages(page: String?) {
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages $page")
        if (!hasPackages) return
        val rule = appConfig.getPreloadRuleItem(page)
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages preloadRuleItem : $rule")
        if (rule == null) return
        val packages = rule.packages
        if (packages.isNullOrEmpty()) return
        val preDownloadPackages = ArrayList<Package>()
        packages.forEach {
            // Rule entries that match no known package name or root are dropped silently.
            val pack = findPackage(it) ?: return@forEach
            preDownloadPackages.add(pack)
        }
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages preDownloadPackages : $preDownloadPackages")
        val total = preDownloadPackages.size
        if (total < 1) return
        // Every message is posted on the UI thread as a JSON object with a single "msg" field.
        val callback = { msg: String ->
            activity.runOnUiThread {
                activity.subscribeHandler(
                    "onPreloadSubpackages",
                    JSONObject().put("msg", msg).toString(), 0, null)
            }
        }
        // The first event lists the packages about to be preloaded, before any fetch starts.
        callback(preDownloadPackages.joinToString { it.name ?: it.root ?: "" })
        var failReason = ""
        val network = rule.network
        // Only a rule requiring "wifi" is checked; any other network value proceeds straight to
        // fetching.
        if (network == "wifi" && !NetworkUtils.isWifiConnected(activity)) {
            val currentNetworkType = "4g" // TODO 现在只有在非 wifi  下才报错
            failReason = "fail: network type does not match, '$currentNetworkType' !== 'wifi'"
        }
        if (failReason.isNotEmpty()) {
            FinAppTrace.d(TAG, "checkPreDownloadSubpackages current network is not WiFi")
            callback(failReason)
            return
        }
        val successPackages = arrayListOf<String>()
        val failPackages = arrayListOf<String>()
        // Collects one result per package and emits a single summary once all have reported; with
        // three packages where "a" and "b" succeed and "c" fails, the message is "a, b success; c
        // fail".
        val onComplete = { packName: String, isSuccess: Boolean ->
            if (isSuccess) successPackages.add(packName) else failPackages.add(packName)
            val current = successPackages.size + failPackages.size
            if (current >= total) {
                if (successPackages.isEmpty()) {
                    callback("${failPackages.joinToString()} fail")
                } else if (failPackages.isEmpty()) {
                    callback("${successPackages.joinToString()} success")
                } else {
                    "${successPackages.joinToString()} success; ${failPackages.joinToString()} fail".let { msg ->
                        callback(msg)
                    }
                }
            }
        }
        preDownloadPackages.forEach { pack ->
            val packageName = pack.name ?: pack.root ?: ""
            fetchPackage(pack, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    onComplete(packageName, true)
                }

                override fun onError(code: Int, error: String?) {
                    onComplete(packageName, false)
                }

                override fun onProgress(percent: Int, error: String?) {
                }
            })
        }
    }

    /**
     * The lock covers only the synchronous part; fetchPackage completions can arrive later through
     * callbacks after the lock is released.
     */
    @Synchronized
    fun getPackages(path: String?, callback: FinCallback<List<Package>>) {
        FinAppTrace.d(TAG, "getPackages path : $path")
        // Error codes show where it failed: -1 blank path, -2 no owning package, -3 standalone
        // fetch, -4 no main package, -5 main fetch, -6 subpackage fetch, -7 missing page file.
        if (path.isNullOrBlank()) {
            callback.onError(-1, activity.getString(StringRes.page_not_found))
            return
        }
        val packageDirectory = getPackageDir()
        if (hasPackages) {
            val pack = findPackageByPage(path)
            if (pack == null) {
                callback.onError(-2, activity.getString(StringRes.page_not_found))
                return
            }
            FinAppTrace.d(TAG, "getPackages pack : $pack")
            val isAppPackage = isAppPackage(pack)
            // The main package or an independent subpackage is fetched on its own, and the result
            // list holds just that package.
            if (isAppPackage || pack.independent == true) {
                fetchPackage(pack, object : FinCallback<Package> {
                    override fun onSuccess(result: Package?) {
                        val list = ArrayList<Package>()
                        list.add(pack)
                        callback.onSuccess(list)
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(-3, error)
                    }

                    override fun onProgress(percent: Int, error: String?) {
                        callback.onProgress(percent, error)
                    }
                })
                return
            }
            // Any other subpackage needs the main package first; the subpackage is fetched only
            // after the main one succeeds, giving the list [appPack, pack].
            val appPack = findAppPackage()
            if (appPack == null) {
                callback.onError(-4, "App package does not exist")
                return
            }
            fetchPackage(appPack, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    fetchPackage(pack, object : FinCallback<Package> {
                        override fun onSuccess(result: Package?) {
                            val list = ArrayList<Package>()
                            list.add(appPack)
                            list.add(pack)
                            callback.onSuccess(list)
                        }

                        override fun onError(code: Int, error: String?) {
                            callback.onError(-6, error)
                        }

                        override fun onProgress(percent: Int, error: String?) {
                            callback.onProgress(percent, error)
                        }
                    })
                }

                override fun onError(code: Int, error: String?) {
                    callback.onError(-5, error)
                }

                override fun onProgress(percent: Int, error: String?) {
                    callback.onProgress(percent, error)
                }
            })
        } else {
            // Without a package list, the path is treated as a file inside the package directory,
            // and success carries an empty list.
            val pageFile = File(packageDirectory, path)
            if (pageFile.exists()) {
                callback.onSuccess(emptyList())
            } else {
                callback.onError(-7, "Page file does not exist")
            }
        }
    }

    /**
     * Chooses the source by holder mode: assets first, then local, otherwise the MD5-checked
     * download path.
     */
    private fun fetchPackage(pack: Package, callback: FinCallback<Package>) {
        if (DomainCrtCache.AppletHolder.isAssetsMode()) {
            getAssetsPackage(pack, callback)
        } else if (DomainCrtCache.AppletHolder.isLocalMode()) {
            getLocalPackage(pack, callback)
        } else {
            val md5 = pack.fileMd5
            val packageFile = resolvePackageFile(pack)
            val fileMd5 = FileUtil.getFileMd5(packageFile)
            // Downloads when the archive is missing, its MD5 is blank, or it differs from
            // pack.fileMd5; an existing archive is downloaded again if pack.fileMd5 is null, since
            // null never equals the computed value.
            val needDownloadPackage =
                !packageFile.exists() || fileMd5.isNullOrBlank() || md5 != fileMd5
            FinAppTrace.d(TAG, "getPackage pack : $pack, needDownloadPackage : $needDownloadPackage")
            if (needDownloadPackage) {
                // The block is run by invokeAidlServerApi and calls download on the server-side
                // API with the app info and package serialised to JSON; the block's result is
                // null.
                activity.invokeAidlServerApi("downloadSubpackage") {
                    try {
                        download(
                            gSon.toJson(appInfo),
                            gSon.toJson(pack),
                            object : AppletIpcCallback() {
                                override fun onSuccess(result: String?) {
                                    // The path is resolved again after download, and unzipping is
                                    // skipped if the package is already cached.
                                    val file = resolvePackageFile(pack)
                                    if (file.exists()) {
                                        if (isPackageReady(pack.name ?: "")) {
                                            callback.onSuccess(pack)
                                        } else {
                                            unzipPackage(pack, file, callback)
                                        }
                                    } else {
                                        callback.onError(
                                            -1,
                                            "Download subpackage file does not exist"
                                        )
                                    }
                                }

                                override fun onError(code: Int, error: String?) {
                                    // Remote error details are replaced with code -2 and a fixed
                                    // message.
                                    callback.onError(-2, "Download subpackage failed")
                                }

                                override fun onCancel() {
                                }
                            }
                        )
                    } catch (e: Exception) {
                        // Exceptions thrown by the IPC call itself surface as -3 with their
                        // message.
                        e.printStackTrace()
                        callback.onError(-3, e.localizedMessage)
                    }
                    null
                }
            } else if (isPackageReady(pack.name ?: "")) {
                callback.onSuccess(pack)
            } else {
                unzipPackage(pack, packageFile, callback)
            }
        }
    }

    /**
     * Assets mode: extracted packages return at once, and the archive is copied from assets only
     * when it is not yet at the archive path.
     */
    private fun getAssetsPackage(pack: Package, callback: FinCallback<Package>) {
        if (isPackageReady(pack.name ?: "")) {
            callback.onSuccess(pack)
            return
        }
        val packageFile = resolvePackageFile(pack)
        if (!packageFile.exists()) {
            try {
                // The asset is always looked up as "<name>.zip", while the copy is written to
                // resolvePackageFile's path, which can use pack.filename instead.
                val inputStream = activity.assets.open("${pack.name}.zip")
                FileUtil.writeToFile(inputStream, packageFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(-1, e.localizedMessage)
                return
            }
        }
        unzipPackage(pack, packageFile, callback)
    }

    /**
     * Local mode: the archive at the resolved path is extracted unless the package is already
     * cached.
     */
    private fun getLocalPackage(pack: Package, callback: FinCallback<Package>) {
        if (isPackageReady(pack.name ?: "")) {
            callback.onSuccess(pack)
            return
        }
        val packageFile = resolvePackageFile(pack)
        if (!packageFile.exists()) {
        }
        unzipPackage(pack, packageFile, callback)
    }

    /**
     * Signals the start with progress 1; later unzip progress is not forwarded, and success hands
     * back the same pack.
     */
    private fun unzipPackage(pack: Package, packageFile: File, callback: FinCallback<Package>) {
        callback.onProgress(1, "unzipPackageArchiveFile start")
        val overwriteConfig = mapOf("__subPackageConfig.json" to pack.getSubPackageConfigJsonFileName())
        unzipFile(
            pack,
            packageFile,
            getPackageDir(),
            overwriteConfig,
            object : FinCallback<Any?> {
                override fun onError(code: Int, error: String?) {
                    callback.onError(code, error)
                }

                override fun onSuccess(result: Any?) {
                    callback.onSuccess(pack)
                }

                override fun onProgress(percent: Int, error: String?) {
                }
            }
        )
    }

    /**
     * Fetches each package from assets and counts down once per callback, success or error alike,
     * calling onResult(true) when the count reaches zero.
     */
    fun checkAssetsPackages(packages: List<Package>, onResult: (Boolean) -> Unit) {
        var countDown = packages.size
        val countDownAsync = {
            countDown--
            if (countDown == 0) {
                onResult(true)
            }
        }
        packages.forEach {
            getAssetsPackage(it, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    FinAppTrace.d(TAG, "getLocalAssetsPackage onSuccess $result")
                    countDownAsync()
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.d(TAG, "getLocalAssetsPackage onError $code, $error")
                    countDownAsync()
                }

                override fun onProgress(percent: Int, error: String?) {
                }
            })
        }
    }


    /**
     * One directory per store name, framework version and appId, shared by every package of the
     * app; it is both the unzip target and where getPackages looks for page files.
     */
    fun getPackageDir(): File {
        return StorageUtil.getMiniAppSourcePath(
            activity,
            appInfo.finStoreConfig.storeName,
            appInfo.frameworkVersion,
            appInfo.appId
        )
    }

    fun isPackageReady(packName: String) =
        StorageUtil.isPackageCached(activity, appInfo, packName)

    /**
     * Chooses the start page and loads the packages it needs in the background.
     */
    fun initPackages() {
        val rootPath = appConfig.rootPath
        val startParams = DomainCrtCache.AppletHolder.startParams
        FinAppTrace.d(TAG, "initPackages startParams : $startParams")
        // Uses pageURL when non-blank, otherwise rootPath, and strips a leading "/"; for example
        // "/pages/home/index" becomes "pages/home/index". A path that is still blank falls back to
        // the main package's first page.
        val path =
            (startParams?.pageURL?.let { if (it.isBlank()) rootPath else it } ?: rootPath)
                .removePrefix("/")
                .let {
                    if (it.isBlank()) {
                        val pages = findAppPackage()?.pages
                        if (pages.isNullOrEmpty()) it else pages[0] ?: ""
                    } else it
                }
        FinAppTrace.d(TAG, "initPackages path : $path")
        // Serves only as a guard: when neither the page's package nor the main package exists,
        // nothing is loaded, and getPackages still receives the path rather than this pack.
        val pack = (if (path.isNotBlank()) findPackageByPage(path) ?: findAppPackage() else findAppPackage())
        FinAppTrace.d(TAG, "initPackages pack : $pack")
        if (pack == null) {
            return
        }
        // On success, appletService is released on the UI thread; errors are only logged.
        runAsync {
            getPackages(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    FinAppTrace.d(TAG, "initPackages getPackages onSuccess")
                    activity.runOnUiThread {
                        DomainCrtCache.AppletHolder.appletService.release()
                    }
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "initPackages getPackages onError $code, $error")
                }

                override fun onProgress(percent: Int, error: String?) {
                }
            })
        }
    }

    /**
     * Extracts an archive into targetDir, recording a start trace event and a done event on
     * success only, both tagged with the name or else the root.
     */
    private fun unzipFile(pack: Package, file: File, targetDir: File, map: Map<String, String?>?, callback: FinCallback<Any?>) {
        val name = pack.name
        val root = pack.root
        val packageName = name.orDefault(root.orEmpty())
        activity.recordTraceEvent("unzip_sub_package_start", packageName)
        val fileName = file.name
        ZipUtils.unzip(file.absolutePath, targetDir.absolutePath, Md5Utils.getMd5("miniprogram" + appInfo.appId), map, object : UnzipCallback {
            override fun onStarted() {
                FinAppTrace.d(TAG, "unzipFile onStarted $fileName")
            }

            override fun onSuccess() {
                FinAppTrace.d(TAG, "unzipFile onSuccess $fileName")
                activity.recordTraceEvent("unzip_sub_package_done", packageName)
                callback.onSuccess(null)
            }

            override fun onFailure(message: String?) {
                FinAppTrace.d(TAG, "unzipFile onFailure $fileName : $message")
                // Unzip failures become code -1 with the unzip message and reach unzipPackage's
                // caller unchanged.
                callback.onError(-1, message)
            }
        })
    }

    /**
     * Batch form of addLoadedPackage; a null or empty list is ignored, and entries are added as
     * given without the blank check.
     */
    fun onPackageLoad(packageJss: List<String>?) {
        if (packageJss.isNullOrEmpty()) {
            return
        }
        loadedPackageJss.addAll(packageJss)
        FinAppTrace.d(TAG, "onPackageLoad $loadedPackageJss")
    }

}
