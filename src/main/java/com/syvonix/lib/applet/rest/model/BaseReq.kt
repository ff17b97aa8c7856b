package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import java.util.UUID

/**
 * What every signed request to the store carries: a timestamp, a fresh uuid and the signature over
 * them and the secret.
 */
open class BaseReq {
    /**
     * timestamp and uuid are fixed at construction; sign stays empty until generateSign is called.
     */
    val timestamp: Long = System.currentTimeMillis()
    val uuid: String = UUID.randomUUID().toString()
    var sign: String = ""

    open fun generateSign(sdkSecret: String, encryptionType: String) {
        // Each signed field is passed as a "name=value" string, e.g. "uuid=<uuid>".
        sign = SignUtils.sign(sdkSecret, encryptionType, "timestamp=$timestamp", "uuid=$uuid")
    }
}

/**
 * Signs only timestamp and uuid; the report data is not part of the signature.
 */
data class CommonReportReq(val data: com.syvonix.lib.applet.modules.report.model.CommonReportRecord) : BaseReq()

data class AppletInfoReqExt(val key: String, val value: String?)

data class GetAppletVersionListReq(val appId: String, val basicInfo: List<AppletInfoReqExt>) : BaseReq() {
    /**
     * Adds appId to the signed fields, passed before timestamp and uuid.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
    }
}

data class GetUserManageAppletListReq(val appId: String, val basicInfo: List<AppletInfoReqExt>) : BaseReq() {
    /**
     * Signed the same way as GetAppletVersionListReq.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
    }
}

/**
 * One key of the device or host facts a grey release can be ruled on.
 */
data class GrayAppletVersionConfig(val key: String, val value: Any?)

data class GrayAppletVersionBatchReqListItem(val appId: String, val confList: List<GrayAppletVersionConfig>)

/**
 * Extra facts of the asking client: the sdk version and the build of the applet it has.
 */
data class Exp(val sdkVersion: String, val sequence: Int? = null)

/**
 * A batch of recorded events for the store's apm server.
 */
data class ReportEventsReq(val events: List<com.syvonix.lib.applet.db.entity.ReportEvent>) : BaseReq()
