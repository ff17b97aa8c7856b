package com.syvonix.lib.applet.client

import java.io.Serializable

/**
 * What the host app hands to [FinAppClient.init]: the SDK key and secret of its default store,
 * the api server, further stores, debug mode and the container's UI settings. Built with [Builder].
 */
class FinAppConfig private constructor(builder: Builder) : Serializable {

    /**
     * Values are read once at build(), so later builder setters never change a built config.
     */
    val sdkKey: String = builder.sdkKey
    val sdkSecret: String = builder.sdkSecret
    val apiServer: String = builder.apiServer
    val apiPrefix: String = builder.apiPrefix
    val sdkFingerprint: String? = builder.sdkFingerprint
    val encryptionType: String = builder.encryptionType
    val isDebugMode: Boolean = builder.debugMode

    /** Name shown for "applet" in messages, or null for the default wording. */
    val appletText: String? = builder.appletText
    val customWebViewUserAgent: String? = builder.customWebViewUserAgent
    val uiConfig: UIConfig? = builder.uiConfig

    /** Applets may not read the supervise (device and app) info. */
    val isDisableGetSuperviseInfo: Boolean = builder.disableGetSuperviseInfo

    /**
     * The stores set on the builder, or else one store made of the key, secret and api server;
     * the first is the default store.
     */
    val finStoreConfigs: List<FinStoreConfig> = builder.finStoreConfigs?.takeIf { it.isNotEmpty() }
        ?: listOf(FinStoreConfig(sdkKey, sdkSecret, apiServer, apiServer, apiPrefix, sdkFingerprint, encryptionType))

    class Builder {
        internal var sdkKey = ""
        internal var sdkSecret = ""
        internal var apiServer = ""
        // Same default prefix that FinStoreConfig uses.
        internal var apiPrefix = "/api/v1/mop/"
        internal var sdkFingerprint: String? = null
        // Matches FinStoreConfig's default cryptType of "MD5".
        internal var encryptionType = "MD5"
        internal var debugMode = false
        internal var appletText: String? = null
        internal var customWebViewUserAgent: String? = null
        internal var uiConfig: UIConfig? = null
        internal var disableGetSuperviseInfo = false
        internal var finStoreConfigs: List<FinStoreConfig>? = null

        // Setters return the builder so calls can be chained; each build() makes a separate
        // config.
        fun setSdkKey(sdkKey: String) = apply { this.sdkKey = sdkKey }
        fun setSdkSecret(sdkSecret: String) = apply { this.sdkSecret = sdkSecret }
        // Despite the name, this fills apiServer.
        fun setApiUrl(apiServer: String) = apply { this.apiServer = apiServer }
        fun setApiPrefix(apiPrefix: String) = apply { this.apiPrefix = apiPrefix }
        fun setSdkFingerprint(sdkFingerprint: String?) = apply { this.sdkFingerprint = sdkFingerprint }
        fun setEncryptionType(encryptionType: String) = apply { this.encryptionType = encryptionType }
        fun setDebugMode(debugMode: Boolean) = apply { this.debugMode = debugMode }
        fun setAppletText(appletText: String?) = apply { this.appletText = appletText }
        fun setCustomWebViewUserAgent(userAgent: String?) = apply { this.customWebViewUserAgent = userAgent }
        fun setUiConfig(uiConfig: UIConfig?) = apply { this.uiConfig = uiConfig }
        fun setDisableGetSuperviseInfo(disable: Boolean) = apply { this.disableGetSuperviseInfo = disable }
        fun setFinStoreConfigs(finStoreConfigs: List<FinStoreConfig>?) = apply { this.finStoreConfigs = finStoreConfigs }
        fun build() = FinAppConfig(this)
    }

    /** UI settings of the applet container. */
    class UIConfig : Serializable {
        var isDisableSlideCloseAppletGesture = false
        var floatWindowConfig: FloatWindowConfig? = null
        /**
         * Always present, so readers need no null check.
         */
        var capsuleConfig = CapsuleConfig()

        /** Colours of the navigation bar's capsule (more/close buttons) for light and dark buttons. */
        class CapsuleConfig : Serializable {
            // ARGB ints: 0x33000000 is black at alpha 0x33 (about 20%), and 0x80FFFFFF is white at
            // alpha 0x80 (about 50%). Literals above Int.MAX_VALUE need toInt().
            @JvmField
            var capsuleBgLightColor = 0x33000000
            @JvmField
            var capsuleDividerLightColor = 0x80FFFFFF.toInt()
            @JvmField
            var capsuleBgDarkColor = 0x80FFFFFF.toInt()
            @JvmField
            var capsuleDividerDarkColor = 0x33000000
        }
    }

    /** In float mode the applet is shown in a window of this size instead of the full screen. */
    class FloatWindowConfig(
        val floatMode: Boolean,
        val width: Int,
        val height: Int
    ) : Serializable
}
