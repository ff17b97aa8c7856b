package com.syvonix.lib.applet.model

/**
 * Which build of an applet is unzipped in its source folder, so an unchanged one is not unzipped
 * again.
 */
data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String
)
