/*
 * Signs request parameters with the SDK secret and returns an uppercase digest; the JvmName lets
 * Java callers reach these functions through Signer.
 */
@file:JvmName("Signer")

package com.syvonix.lib.applet.net

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.Md5Utils
import java.util.Locale

fun sign(sdkSecret: String, encryptionType: String, vararg params: String): String {
    // Example: params a=1 and b=2 with secret S give a=1&b=2&secret=S, which is then digested.
    var signature = params.joinToString("&")
    if (!signature.contains("&secret=")) signature += "&secret=$sdkSecret"
    // Only the exact value SM uses the license service digest; any other value uses MD5.
    val sign = if (encryptionType == "SM") {
        FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(signature)
    } else {
        Md5Utils.md5(signature)
    }
    return sign.toUpperCase(Locale.getDefault())
}

fun signWithStoreConfig(finAppStoreConfigJson: String, vararg params: String): String {
    val storeConfig = gSon.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
    return sign(storeConfig.sdkSecret, storeConfig.cryptType, *params)
}
