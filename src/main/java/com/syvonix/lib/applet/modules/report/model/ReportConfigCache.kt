package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The report config as kept on the device, in milliseconds and bytes, with the time it was cached.
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportIntervalMs: Int,
    val reportMsgSizeThresholdBs: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gSon.toJson(this)

    companion object {
        /**
         * Null for a blank or unreadable string.
         */
        fun fromJson(json: String?): ReportConfigCache? {
            if (json.isNullOrBlank()) return null
            return try {
                gSon.fromJson(json, ReportConfigCache::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
