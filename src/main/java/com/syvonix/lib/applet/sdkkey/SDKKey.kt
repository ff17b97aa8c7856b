/*
 * Turns an encoded SDK key string into an SDKKey value holding a version, a bundle ID and three
 * optional flags. The companion's parse asks the core client's license service to decode the key.
 * It tries decodeKeyBySMx first and uses decodeKey when that result is blank, then splits the
 * plain text on "&". equals and hashCode compare all five fields, nulls included, so parsed keys
 * can be compared by value or used as map keys.
 */
package com.syvonix.lib.applet.sdkkey

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace

class SDKKey(
    private val version: Int?,
    val bundleID: String?,
    /**
     * APM开关
     */
    private val apmFlag: Boolean?,
    /**
     * 离线开关
     */
    val offlineFlag: Boolean?,
    /**
     * 是否获取license配置
     */
    val getLicenseConfigFlag: Boolean?
) {

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else {
            other is SDKKey
                    && version == other.version
                    && bundleID == other.bundleID
                    && apmFlag == other.apmFlag
                    && offlineFlag == other.offlineFlag
                    && getLicenseConfigFlag == other.getLicenseConfigFlag
        }
    }

    /**
     * Folds each field's hash in with the multiplier 31, using 0 for null, over the same fields
     * that equals compares.
     */
    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        result = 31 * result + (bundleID?.hashCode() ?: 0)
        result = 31 * result + (apmFlag?.hashCode() ?: 0)
        result = 31 * result + (offlineFlag?.hashCode() ?: 0)
        result = 31 * result + (getLicenseConfigFlag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SDKKey(version=$version, bundleID=$bundleID, apmFlag=$apmFlag, offlineFlag=$offlineFlag, getLicenseConfigFlag=$getLicenseConfigFlag)"
    }

    /**
     * Returns null for blank input, for a key neither decoder can read, or for fewer than two
     * fields. Field 0 becomes the integer version and field 1 the bundle ID. Fields 2 to 4 are
     * flags that are true only when exactly "1", and null when absent. For example, "3&app&1&0"
     * gives version 3, bundleID app, apmFlag true, offlineFlag false and getLicenseConfigFlag
     * null.
     */
    companion object SDKKeyParser {
        fun parse(sdkKey: String?): SDKKey? {
            FinAppTrace.d("SDKKey", "toSDKKey $sdkKey")
            if (sdkKey.isNullOrBlank()) return null
            val instance = FinoChatSDKCoreClient.getInstance()
            val licenseService = instance.finoLicenseService()
            val sdkKeyLength = sdkKey.length
            val decode = licenseService.decodeKeyBySMx(sdkKey, sdkKeyLength)
            val sdkKeyPlainText = if (decode.isNullOrBlank()) {
                licenseService.decodeKey(sdkKey, sdkKeyLength)
            } else {
                decode
            }
            if (sdkKeyPlainText.isNullOrBlank()) return null
            val split = sdkKeyPlainText.split("&")
            if (split.isEmpty()) return null
            val splitCount = split.size
            if (splitCount < 2) return null
            val version = split[0].toInt()
            val bundleID = split[1]
            val apmFlag = if (splitCount > 2) split[2] == "1" else null
            val offlineFlag = if (splitCount > 3) split[3] == "1" else null
            val getLicenseConfigFlag = if (splitCount > 4) split[4] == "1" else null

            val sdkKey = SDKKey(
                version,
                bundleID,
                apmFlag,
                offlineFlag,
                getLicenseConfigFlag
            )
            FinAppTrace.d("SDKKey", "toSDKKey : $sdkKey")

            return sdkKey
        }
    }


}
