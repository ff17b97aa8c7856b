package com.syvonix.lib.applet.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils

/**
 * Unzips a local applet's zip (FinAppManager.startLocalApplet) into the applet folder below the
 * local framework and records what lies there, so the container finds it ready; with useCache an
 * applet already unzipped for the same version, type and md5 is kept. Then [onReady] runs.
 */
internal class LocalAppletLoader(
    private val manager: FinAppManager,
    private val appletPath: String,
    private val appInfo: FinAppInfo,
    private val context: Context,
    private val appId: String,
    private val appletPassword: String,
    private val useCache: Boolean,
    private val onReady: () -> Unit
) {

    fun start() {
        val application = manager.application
        val storeName = appInfo.finStoreConfig.storeName
        val frameworkVersion = appInfo.frameworkVersion
        val unzippedInfo = FinAppUnzippedInfo(appId, appInfo.appType.orEmpty(), appInfo.appVersion.orEmpty(), appInfo.md5.orEmpty())
        // The saved record must equal, by ==, one built from id, type, version and md5, with nulls
        // compared as empty strings.
        if (useCache && StorageUtil.getAppUnzippedInfo(application, storeName, frameworkVersion, appId) == unzippedInfo) {
            onReady()
            return
        }
        val unzipPath = StorageUtil.getMiniAppUnzipDir(application, storeName, frameworkVersion, appId).absolutePath
        // The old folder is removed first, so files of an earlier version do not stay beside the
        // new ones.
        FileUtil.deleteFile(unzipPath)
        ZipUtils.unzip(appletPath, unzipPath, appletPassword, null, object : UnzipCallback {
            override fun onStarted() {
                FinAppTrace.d(TAG, "unzip applet $appId")
            }

            override fun onSuccess() {
                // Saved only after a full unzip, so a failed unzip writes no new record.
                StorageUtil.saveAppUnzippedInfo(application, storeName, frameworkVersion, appId, unzippedInfo)
                onReady()
            }

            // On failure onReady never runs and the container is not opened; only the log remains.
            override fun onFailure(message: String?) {
                Log.e(TAG, "unzip applet $appId failed: $message")
            }
        })
    }

    companion object {
        private const val TAG = "LocalAppletLoader"
    }
}

/**
 * Opens the container for a local applet once its files are ready, as startAppletInAssets does.
 */
internal class LocalAppletReady(private val context: Context, private val appInfo: FinAppInfo) : () -> Unit {

    override fun invoke() {
        AppletIpcClient.startApplet(context, appInfo, true, false)
        AppletIpcClient.saveAppletInfo(appInfo.appId, gSon.toJson(appInfo), true, false)
    }
}

/**
 * Starts the applet loader once the host's framework zip has been unzipped.
 */
internal class FrameworkUnzipCallback(
    private val localAppletLoader: LocalAppletLoader,
    private val context: Context
) : UnzipCallback {

    override fun onStarted() {
        FinAppTrace.d("FrameworkUnzipCallback", "unzip framework")
    }

    override fun onSuccess() {
        localAppletLoader.start()
    }

    /**
     * When the framework fails to unzip, the applet loader is not started.
     */
    override fun onFailure(message: String?) {
        Log.e("FrameworkUnzipCallback", "unzip framework failed: $message")
    }
}
