/*
 * Brings an applet's unzipped files on disk in line with its FinAppInfo on a background task and
 * reports success or failure on the UI thread. When the package manager has packages, it either
 * checks asset packages or, if the stored unzip record is stale, clears the unzip directory and
 * saves a new record without unzipping. Otherwise, if the record is stale or forceUpdate is set,
 * it takes the archive from appPath or copies appId.zip out of assets, unzips it, and saves the
 * record after success. The record is keyed by store name, framework version and appId, holds
 * type, version and MD5, and decides whether any work is needed.
 */
package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.extensions.AsyncTaskUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.IOException

/**
 * @desc: 小程序文件同步管理类
 *
 */
internal class FinAppSyncManager {

    interface SyncCallback {
        fun onResult(success: Boolean)
    }

    fun syncApplet(
        context: Context,
        appInfo: FinAppInfo,
        forceUpdate: Boolean,
        callback: SyncCallback
    ) {
        // Wraps the callback so every result, including those from the unzip callback, is
        // delivered on the UI thread of context.
        val callbackOnUiThread: (success: Boolean) -> Unit = {
            AsyncTaskUtils.runOnUiThread(context) {
                callback.onResult(it)
            }
        }
        AsyncTaskUtils.runAsync(this) {
            val appId = appInfo.appId ?: ""
            val appType = appInfo.appType ?: ""
            val appVersion = appInfo.appVersion ?: ""
            val appMd5 = appInfo.md5 ?: ""
            var appPath = appInfo.appPath
            val finAppStoreName = appInfo.finStoreConfig.storeName
            val isFromAssets = AppletHolder.isFromAssets(appInfo)
            val frameworkVersion = appInfo.frameworkVersion
            val packages = appInfo.packages
            val packageManager = AppletHolder.packageManager
            val unzipPath = StorageUtil.getMiniAppUnzipDir(
                context,
                finAppStoreName,
                frameworkVersion,
                appId
            ).absolutePath
            if (packageManager.hasPackages) {
                // With packages in use but none listed for this app there is nothing to sync, so
                // it fails at once.
                if (packages.isNullOrEmpty()) {
                    callbackOnUiThread(false)
                } else {
                    if (isFromAssets) {
                        packageManager.checkAssetsPackages(packages, callbackOnUiThread)
                    } else {
                        // Here only the record changes: the stale unzip directory is deleted and
                        // the new record is saved without unzipping anything.
                        if (isUpdateAppUnzippedInfo(context, forceUpdate, appId, appType, appVersion, appMd5, finAppStoreName, frameworkVersion)) {
                            FileUtil.deleteFile(unzipPath)
                            persistAppInfo(context, appId, appType, appVersion, appMd5, finAppStoreName, frameworkVersion)
                            callbackOnUiThread(true)
                        } else {
                            callbackOnUiThread(true)
                        }
                    }
                }
            } else {
                if (!isUpdateAppUnzippedInfo(context, forceUpdate, appId, appType, appVersion, appMd5, finAppStoreName, frameworkVersion)) {
                    FinAppTrace.d("FinAppSyncManager", "The applet archive file does not need to be unzipped once again")
                    callbackOnUiThread(true)
                    return@runAsync
                }
                if (isFromAssets) {
                    try {
                        // Asset archives are named appId plus .zip; the copy goes into the app
                        // directory, and that path replaces appInfo.appPath for the unzip.
                        val appFileName = appId + ".zip"
                        val inputStream = context.assets.open(appFileName)
                        appPath = StorageUtil.getAppDirPath(context, appInfo) + appFileName
                        FileUtil.copyStreamToFile(inputStream, appPath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A missing asset or a failed copy clears appPath, which the next check
                        // turns into a failure.
                        appPath = null
                    }
                }
                if (appPath.isNullOrBlank()) {//包内不存在
                    callbackOnUiThread(false)
                    return@runAsync
                }
                // Old files are removed first so nothing from a previous version survives in the
                // unzip directory; their record goes with them until an unzip succeeds.
                FileUtil.deleteFile(unzipPath)
                StorageUtil.removeAppUnzippedInfo(context, finAppStoreName, frameworkVersion, appId)
                // Results arrive through the callback object, and each outcome reaches the caller
                // through callbackOnUiThread.
                ZipUtils.unzip(
                    appPath,
                    unzipPath,
                    Md5Utils.md5("miniprogram" + appId),
                    null,
                    object : UnzipCallback {
                        override fun onStarted() {
                            FinAppTrace.d("FinAppSyncManager", "onStarted")
                        }

                        // Info is saved only after a successful unzip, so after a failed one no
                        // record is left and the next sync tries again.
                        override fun onSuccess() {
                            FinAppTrace.d("FinAppSyncManager", "onSuccess")
                            callbackOnUiThread(true)
                            persistAppInfo(context, appId, appType, appVersion, appMd5, finAppStoreName, frameworkVersion)
                        }

                        override fun onFailure(message: String?) {
                            FinAppTrace.d("FinAppSyncManager", "onFailure : $message")
                            callbackOnUiThread(false)
                        }
                    })
            }
        }
    }

    /**
     * Stores the record under store name, framework version and appId, the same key that
     * isUpdateAppUnzippedInfo reads.
     */
    private fun persistAppInfo(context: Context, appId: String, appType: String, appVersion: String, appMd5: String, storeName: String, frameworkVersion: String) {
        StorageUtil.saveAppUnzippedInfo(
            context,
            storeName,
            frameworkVersion,
            appId,
            FinAppUnzippedInfo(
                appId,
                appType,
                appVersion,
                appMd5
            )
        )
    }

    /**
     * True when forced, when no record exists, or when version, type or MD5 differ; for example,
     * stored 1.0.0 against requested 1.0.1 gives true. storeName and frameworkVersion only pick
     * which record is read.
     */
    private fun isUpdateAppUnzippedInfo(
        context: Context,
        forceUpdate: Boolean,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String,
        storeName: String,
        frameworkVersion: String
    ) = forceUpdate || StorageUtil.getAppUnzippedInfo(
        context,
        storeName,
        frameworkVersion,
        appId
    )?.let {
        it.appVersion != appVersion || it.appType != appType || it.appMd5 != appMd5
    } ?: true
}
