/*
 * Batch request model whose generateSignV2 stores in sign a signature over the serialised reqList,
 * timestamp and uuid; exp is not among the signed fields.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.security.SignUtils

data class GrayAppletVersionBatchReq(
    val reqList: List<GrayAppletVersionBatchReqListItem>,
    val exp: Exp
) : BaseReq() {
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        // Items and their configs are sorted before being serialised into the signature
        sign = SignUtils.sign(
            sdkSecret,
            encryptionType,
            "reqList=" + gSon.toJson(
                reqList.map {
                    // New items and lists are built here, so the caller's reqList and each item's
                    // confList keep their own order while only the signed copy is sorted.
                    GrayAppletVersionBatchReqListItem(
                        it.appId,
                        it.confList.sortedBy { config -> config.key }
                    )
                }.sortedBy { it.appId }
            ),
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
