package com.syvonix.lib.applet.sdk.model

/** The applet a store server read from a QR code. */
data class ParsedAppletInfo(
    val appId: String?,
    val type: String?,
    val sequence: Int?,
    val codeId: String?
)
