package com.syvonix.lib.applet.modules.supervise.model

/**
 * Device and host-app details that an applet may ask for under supervision rules.
 */
data class SuperviseInfo(
    val phoneVersion: String,
    val location: String,
    val uuid: String,
    val phoneType: String,
    val longitude: String,
    val latitude: String,
    val accuracy: String,
    val address: String,
    val brand: String,
    val userIP: String,
    val baseStationAddress: String,
    val simID: String,
    val appName: String,
    val appVersion: String,
    val packageName: String
)
