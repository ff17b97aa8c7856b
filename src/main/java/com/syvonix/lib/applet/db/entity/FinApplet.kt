package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.Package

/**
 * An applet as the store knows it: the info the server returned for it, where it came from, and
 * how often and when it was last used.
 */
data class FinApplet(
    var id: String = "",
    var codeId: String? = null,
    var appletType: String? = null,
    var developer: String? = null,
    var developerStatus: Int = 0,
    var path: String? = null,
    var icon: String? = null,
    var description: String? = null,
    var name: String? = null,
    var thumbnail: String? = null,
    var version: String? = null,
    var versionDescription: String? = null,
    var sequence: Int? = null,
    var inGrayRelease: Boolean = false,
    var groupId: String? = null,
    var groupName: String? = null,
    var info: Map<String, Any>? = null,
    var frameworkVersion: String? = null,
    var fileMd5: String? = null,
    var url: String? = null,
    var packages: List<Package>? = null,
    var apiUrl: String? = null,
    var finStoreName: String? = null,
    var numberUsed: Int = 0,
    var timeLastUsed: Long = 0L
)
