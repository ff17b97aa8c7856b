package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.api.manager.AppletProcessApiManagerImpl
import com.syvonix.lib.applet.api.manager.DefaultAppletHandler
import com.syvonix.lib.applet.api.manager.EmptyAppletLifecycleCallback
import com.syvonix.lib.applet.api.manager.ExtensionApiManagerImpl
import com.syvonix.lib.applet.api.manager.ExtensionWebApiRegistry
import com.syvonix.lib.applet.api.manager.NativeViewRegistry
import com.syvonix.lib.applet.crash.AppletExceptionHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager
import com.syvonix.lib.applet.sdk.api.INativeViewManager
import com.syvonix.lib.applet.sdkkey.SDKKey

/**
 * The host app's entry to the SDK: initialised once with the Application and a [FinAppConfig],
 * it checks the licence of the SDK key and hands out the applet manager, the registries of the
 * host's extension APIs and native views, and the handlers the host may replace.
 */
object FinAppClient {

    @JvmStatic
    var application: Application? = null
        /**
         * Set only by init, so it is null before then and checkLicense returns false.
         */
        private set

    @JvmStatic
    var finAppConfig: FinAppConfig? = null
        private set

    @JvmStatic
    var finAppManager: FinAppManager? = null
        private set

    @JvmStatic
    val extensionApiManager: IExtensionApiManager = ExtensionApiManagerImpl()

    @JvmStatic
    val extensionWebApiManager: IExtensionWebApiManager = ExtensionWebApiRegistry()

    @JvmStatic
    val nativeViewManager: INativeViewManager = NativeViewRegistry()

    /** Calls about the running applet and into the main process (the applet process's side). */
    @JvmStatic
    val appletProcessApiManager: IAppletProcessApiManager = AppletProcessApiManagerImpl()

    /**
     * The host may swap this at any time; each caller gets whichever handler is set when it reads
     * it.
     */
    @JvmStatic
    var appletHandler: IAppletHandler = DefaultAppletHandler()

    @JvmStatic
    var appletLifecycleCallback: IAppletLifecycleCallback = EmptyAppletLifecycleCallback()

    /**
     * False before init, since there is no config yet.
     */
    fun isDebugMode(): Boolean = finAppConfig?.isDebugMode == true

    /**
     * Keeps the application and config, installs the crash handler and creates the applet manager,
     * which starts checking its stores for updates.
     */
    @JvmStatic
    fun init(application: Application, finAppConfig: FinAppConfig) {
        // Nothing stops a second call; it replaces the application, config and manager.
        this.application = application
        this.finAppConfig = finAppConfig
        AppletExceptionHandler.install()
        finAppManager = FinAppManager(application, finAppConfig).apply { initialize() }
    }

    /**
     * The licence holds when the configured SDK key decodes and was issued for this app's package.
     */
    @JvmStatic
    fun checkLicense(): Boolean {
        val packageName = application?.packageName ?: return false
        // No config, or a key that does not parse, means no licence.
        val sdkKey = SDKKey.parse(finAppConfig?.sdkKey) ?: return false
        // Example: a key issued for "a.b.c" is valid only in the app whose package is "a.b.c".
        return sdkKey.bundleID == packageName
    }

    /**
     * Local (offline) applets need a valid licence whose key also carries the offline flag.
     */
    @JvmStatic
    fun checkOfflineLicense(): Boolean {
        // Parses the key again; offlineFlag must be exactly true, and null counts as false.
        return checkLicense() && SDKKey.parse(finAppConfig?.sdkKey)?.offlineFlag == true
    }
}
