package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.subpackage.PackageManager
import java.lang.ref.WeakReference

/**
 * The running applet: the FinAppHomeActivity that shows it (the last one created or resumed) and
 * what that activity holds.
 */
object AppletHolder {

    /** md5 markers that FinAppManager gives applets started from the host's assets or files. */
    private const val ASSETS_MD5 = "localAssetsApplets"
    private const val LOCAL_MD5 = "localApplets"

    /**
     * Weak so that a finished activity can be collected; volatile so that other threads see the
     * latest bind.
     */
    @Volatile
    private var current: WeakReference<FinAppHomeActivity>? = null

    internal fun bind(activity: FinAppHomeActivity) {
        current = WeakReference(activity)
    }

    internal fun unbind(activity: FinAppHomeActivity) {
        // Only the bound activity clears the reference, so an older activity destroyed after a
        // newer bind leaves the newer one in place.
        if (current?.get() === activity) {
            current = null
        }
    }

    fun activityOrNull(): FinAppHomeActivity? = current?.get()

    /**
     * Throws when no applet activity is alive; use activityOrNull where that can happen.
     */
    internal val activity: FinAppHomeActivity
        get() = activityOrNull() ?: throw IllegalStateException("no applet is running")

    val appInfo: FinAppInfo
        get() = activity.mFinAppInfo

    /** The running applet's state (its info: appId, fromAppId, ...). */
    val appletState: FinAppInfo
        get() = appInfo

    val appConfig: AppConfig
        get() = activity.mAppConfig

    internal val packageManager: PackageManager
        get() = activity.packageManager

    val appletService: AppService
        get() = activity.appService

    /**
     * Unlike the getters above, this gives null instead of throwing when no applet runs.
     */
    val domainChecker: DomainChecker?
        get() = activityOrNull()?.domainChecker

    val finAppConfig: FinAppConfig
        get() = finAppConfigOrNull() ?: throw IllegalStateException("the SDK is not initialised")

    /**
     * The running activity's config wins, and FinAppClient's is the fallback.
     */
    fun finAppConfigOrNull(): FinAppConfig? = activityOrNull()?.mFinAppConfig ?: FinAppClient.finAppConfig

    fun currentAppId(): String? = activityOrNull()?.mFinAppInfo?.appId

    fun isFromAssets(appInfo: FinAppInfo): Boolean = appInfo.md5 == ASSETS_MD5

    fun isLocal(appInfo: FinAppInfo): Boolean = appInfo.md5 == LOCAL_MD5

    /** The applet comes in subpackages that are fetched page by page. */
    fun isSubpackageMode(): Boolean = activityOrNull()?.packageManager?.hasPackages == true
}
