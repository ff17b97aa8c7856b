package com.syvonix.lib.applet.client

import com.google.gson.JsonObject
import com.syvonix.lib.applet.rest.model.Package
import java.io.Serializable

/**
 * An applet as it is started: its identity and version from the store, the store it comes from,
 * its packages and the parameters it is started with. It travels to the container as JSON.
 */
class FinAppInfo : Serializable {
    /**
     * Defaults to empty, never null.
     */
    var appId: String = ""
    var codeId: String? = null
    var appType: String? = null
    var userId: String? = null
    var developerStatus: Int = 0
    var appPath: String? = null
    var appAvatar: String? = null
    var appDescription: String? = null
    var appTitle: String? = null
    var appThumbnail: String? = null
    var appVersion: String? = null
    var appVersionDescription: String? = null
    var sequence: Int? = null
    var grayVersion: Boolean = false
    var groupId: String? = null
    var groupName: String? = null
    var info: Map<String, Any>? = null
    var finStoreConfig: FinStoreConfig = FinStoreConfig("", "", "")
    var frameworkVersion: String = ""
    var md5: String? = null
    var packages: List<Package>? = null
    var startParams: StartParams? = null
    var fromAppId: String? = null

    /**
     * Read-only view of grayVersion.
     */
    val isGrayVersion: Boolean
        get() = grayVersion

    /**
     * Where the applet opens and what it is given: the page path, its query, the scene and, when
     * another applet opened it, that applet's id and extra data (its referrer info).
     */
    class StartParams @JvmOverloads constructor(
        pageURL: String?,
        var launchParams: String?,
        var scene: String?,
        extraContent: JsonObject? = null
    ) : Serializable {
        /**
         * A null page URL is kept as an empty string; referrerInfo starts as the given extra
         * content.
         */
        var pageURL: String = pageURL ?: ""
        var referrerInfo: JsonObject? = extraContent

        /**
         * Includes launch params and referrer info, so logging this logs them too.
         */
        override fun toString() = "StartParams(pageURL=$pageURL, launchParams=$launchParams, scene=$scene, referrerInfo=$referrerInfo)"
    }
}
