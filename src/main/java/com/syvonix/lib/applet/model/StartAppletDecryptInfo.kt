package com.syvonix.lib.applet.model

/**
 * The start info decrypted from a QR code: which applet, of which type, on which server. The
 * manager fills appId for starts from the applet manager and keeps the raw code in mopQrCodeSign.
 */
data class StartAppletDecryptInfo(
    var appId: String? = null,
    val codeId: String? = null,
    val type: String? = null,
    val sequence: Int? = null,
    val apiServer: String? = null,
    var fromManager: Boolean = false,
    var mopQrCodeSign: String? = null
)
