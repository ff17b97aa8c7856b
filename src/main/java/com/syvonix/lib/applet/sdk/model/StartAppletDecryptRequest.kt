package com.syvonix.lib.applet.sdk.model

/** A start by QR code: the encrypted start info the code carries. */
data class StartAppletDecryptRequest(val info: String)
