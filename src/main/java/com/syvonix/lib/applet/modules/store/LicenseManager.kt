package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.client.FinAppClient

/**
 * What the store server says about the licence of its sdk key: whether and where the common APM
 * report goes.
 */
data class LicenseConfig(val config: Config? = null) {
    data class Config(val openCommonAPM: Boolean? = null, val commonAPMUrl: String? = null)
}

/**
 * A store's licence: valid only as the SDK's licence check says; the config is the one its
 * server sent, if the sdk key asks for one.
 */
class LicenseManager {

    /**
     * Volatile, so a config set on one thread is seen by readers on other threads without a lock.
     */
    @Volatile
    private var licenseConfig: LicenseConfig? = null

    fun getLicenseConfig(): LicenseConfig? = licenseConfig

    fun setLicenseConfig(config: LicenseConfig?) {
        licenseConfig = config
    }

    /**
     * This ignores licenseConfig entirely. Only FinAppClient's check decides validity.
     */
    fun isLicenseValid(): Boolean = FinAppClient.checkLicense()
}
