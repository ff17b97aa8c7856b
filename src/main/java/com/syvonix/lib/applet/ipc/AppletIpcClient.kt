package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import java.util.concurrent.ConcurrentHashMap

/**
 * The main process's way into the applet container: starts FinAppHomeActivity for an applet
 * whose framework and package are ready, and keeps the latest info saved for each applet.
 */
object AppletIpcClient {

    const val EXTRA_APP_INFO = "finAppInfo"
    const val EXTRA_APP_CONFIG = "finAppConfig"
    const val EXTRA_IS_LOCAL = "isLocalApplet"
    const val EXTRA_START_FAILED = "isStartFailed"

    /**
     * Maps appId to its info as JSON; a concurrent map, since it may be touched from several
     * threads.
     */
    private val appletInfos = ConcurrentHashMap<String, String>()

    /**
     * isLocal: the applet's files are on this device already (local or assets start);
     * isStartFailed: the container only stands for a start that failed.
     */
    @JvmStatic
    fun startApplet(context: Context, appInfo: FinAppInfo, isLocal: Boolean, isStartFailed: Boolean) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(EXTRA_APP_INFO, gSon.toJson(appInfo))
            .putExtra(EXTRA_IS_LOCAL, isLocal)
            .putExtra(EXTRA_START_FAILED, isStartFailed)
        // The config extra is added only once FinAppClient holds a config.
        FinAppClient.finAppConfig?.let { intent.putExtra(EXTRA_APP_CONFIG, it) }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Saves the applet's info and asks its running container, through its stub, to sync to it (requestSyncApp). */
    @JvmStatic
    fun saveAppletInfo(appId: String?, appInfo: String, isLocal: Boolean, isStartFailed: Boolean) {
        // A failed start keeps no info, and a blank appId has no key to save under.
        if (appId.isNullOrBlank() || isStartFailed) return
        appletInfos[appId] = appInfo
        // Only the container showing this appId syncs; a container showing another applet is left
        // alone.
        val activity = AppletHolder.activityOrNull()?.takeIf { it.mAppId == appId } ?: return
        // The stub call works on the activity, so it runs on the activity's UI thread.
        activity.runOnUiThread { activity.MainProcessApiStub().requestSyncApp() }
    }

    /** The container of a failed start shows why it failed. */
    @JvmStatic
    fun notifyStartFailed(appId: String, message: String) {
        val activity = AppletHolder.activityOrNull() ?: return
        if (activity.mAppId == appId) {
            // Only the container of this appId shows the message.
            activity.runOnUiThread { activity.showError(message) }
        }
    }

    /**
     * Parsed anew from JSON on each call, so every caller gets its own object; null for a null or
     * unknown appId.
     */
    @JvmStatic
    fun getAppletInfo(appId: String?): FinAppInfo? =
        appId?.let { appletInfos[it] }?.let { gSon.fromJson(it, FinAppInfo::class.java) }
}
