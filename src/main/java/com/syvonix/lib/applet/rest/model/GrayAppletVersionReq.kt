/*
 * Request model for one appId with two signing methods; both store the result in sign, and only
 * generateSignV2 also covers confList.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.security.SignUtils

data class GrayAppletVersionReq(
    val appId: String,
    val confList: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        // Sorting confList by key means lists holding the same distinct keys in any order
        // serialise, and so sign, the same way.
        sign = SignUtils.sign(
            sdkSecret,
            encryptionType,
            "appId=$appId",
            "confList=" + gSon.toJson(confList.sortedBy { it.key }),
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(
            sdkSecret,
            encryptionType,
            "appId=$appId",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
