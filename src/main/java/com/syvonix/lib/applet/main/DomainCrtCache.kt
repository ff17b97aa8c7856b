package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.domain.DomainCrtManager
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.subpackage.PackageManager
import com.syvonix.lib.applet.main.AppletHolder as Applet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * What the running applet's code reads without an activity at hand: the domain certificates of
 * the applet's organisation, a background executor, and (AppletHolder, AppletConfigs,
 * AppletEnvironment) the running applet as main.AppletHolder holds it.
 */
object DomainCrtCache {

    /**
     * A single thread, so tasks run in the order given and never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val domainCrtManager = DomainCrtManager()

    @Volatile
    private var hasDomainCrts = false

    /** Runs the task on the background executor, one task at a time. */
    @JvmStatic
    fun execute(task: () -> Unit) {
        executor.execute(task)
    }

    /** Certificates of the applet's organisation, as the store saved them or the main process synced them. */
    @JvmStatic
    fun updateDomainCrts(domainCrts: List<DomainCrt>) {
        // The manager is filled before the flag is set, so a reader that sees the flag true finds
        // the new certificates.
        domainCrtManager.setDomainCrts(domainCrts)
        // An empty list turns checking off again, and getDomainCrtManager then returns null.
        hasDomainCrts = domainCrts.isNotEmpty()
    }

    /** Null until certificates are known; then hosts are checked against them. */
    @JvmStatic
    fun getDomainCrtManager(): DomainCrtManager? = if (hasDomainCrts) domainCrtManager else null

    /** A host with a certificate of its own must present that certificate. */
    @JvmStatic
    fun isStrictDomain(host: String?): Boolean = getDomainCrtManager()?.findByDomain(host) != null

    /**
     * Null while no applet activity is alive.
     */
    @JvmStatic
    fun getDomainChecker(): DomainChecker? = Applet.domainChecker

    /**
     * Throws when neither the activity nor FinAppClient has a config.
     */
    @JvmStatic
    fun getConfig(): FinAppConfig = Applet.finAppConfig

    /** The running applet (java: DomainCrtCache.current). */
    @JvmField
    val current = AppletHolder

    val appletHolder: AppletHolder
        get() = AppletHolder

    /** The running applet, read through Applet. */
    object AppletHolder {

        /**
         * Same as getDomainChecker.
         */
        @JvmStatic
        fun get(): DomainChecker? = getDomainChecker()

        @JvmStatic
        fun getDomainChecker(): DomainChecker? = Applet.domainChecker

        @JvmStatic
        fun getAppInfo(): FinAppInfo = Applet.appInfo

        @JvmStatic
        fun getAppId(): String? = Applet.currentAppId()

        @JvmStatic
        fun getAppConfig(): AppConfig = Applet.appConfig

        @JvmStatic
        fun appConfig(): AppConfig = Applet.appConfig

        @JvmStatic
        fun getFinAppConfig(): FinAppConfig = Applet.finAppConfig

        @JvmStatic
        internal fun getPackageManager(): PackageManager = Applet.packageManager

        /**
         * Returns the activity itself; throws when none is alive.
         */
        @JvmStatic
        fun getAppletLoadMonitor(): FinAppHomeActivity = Applet.activity

        /**
         * Read on each access; throws when no applet runs.
         */
        val startParams: FinAppInfo.StartParams?
            get() = Applet.appInfo.startParams

        val appletService: AppService
            get() = Applet.appletService

        /** Started from the host's assets (startAppletInAssets). */
        @JvmStatic
        fun isAssetsMode(): Boolean = Applet.isFromAssets(Applet.appInfo)

        /** Started from files the host handed over (startLocalApplet). */
        @JvmStatic
        fun isLocalMode(): Boolean = Applet.isLocal(Applet.appInfo)

        /**
         * Shares the single background thread with DomainCrtCache.execute.
         */
        @JvmStatic
        fun execute(task: () -> Unit) {
            DomainCrtCache.execute(task)
        }
    }

    object AppletConfigs {
        /**
         * Without any config this is null, and isFloatModel is then false.
         */
        @JvmStatic
        fun getUiConfig(): FinAppConfig.UIConfig? = Applet.finAppConfigOrNull()?.uiConfig

        /** The applet runs in a floating window (FinAppConfig.UIConfig.floatWindowConfig). */
        @JvmStatic
        fun isFloatModel(): Boolean = getUiConfig()?.floatWindowConfig?.floatMode == true
    }

    object AppletEnvironment {
        /** Pages get their html injected into the page frame when the applet comes in subpackages. */
        @JvmStatic
        fun isInjectedHtmlMode(): Boolean = Applet.isSubpackageMode()
    }
}
