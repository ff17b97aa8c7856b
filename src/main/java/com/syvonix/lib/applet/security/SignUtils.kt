package com.syvonix.lib.applet.security

/**
 * Request signing for the store server, as net/Signer.kt does it.
 */
object SignUtils {

    /**
     * Pass-through to net.sign; params keep the order the caller gives.
     */
    @JvmStatic
    fun sign(sdkSecret: String, encryptionType: String, vararg params: String): String =
        com.syvonix.lib.applet.net.sign(sdkSecret, encryptionType, *params)
}
