/*
 * Builds a SuperviseInfo snapshot from device and app details read at the moment build is called,
 * using a fresh DeviceInfoProvider each time. Nullable lookups (device id, IP, app name, app
 * version) become empty strings.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppUtils

class SuperviseInfoBuilder(private val context: Context) {
    fun build(): SuperviseInfo {
        val deviceInfoProvider = DeviceInfoProvider(context)
        val packageName = context.packageName
        // Location, coordinates, accuracy, address, base station address and SIM id are always
        // sent as empty strings.
        return SuperviseInfo(
            phoneVersion = getAndroidSystemVersion(),
            location = "",
            uuid = deviceInfoProvider.getDeviceId().orEmpty(),
            phoneType = deviceInfoProvider.getDeviceModel(),
            longitude = "",
            latitude = "",
            accuracy = "",
            address = "",
            brand = deviceInfoProvider.getDeviceBrand(),
            userIP = NetworkUtils.getIpAddress().orEmpty(),
            baseStationAddress = "",
            simID = "",
            appName = AppUtils.getAppName(context).orEmpty(),
            appVersion = AppUtils.getAppVersion(context).orEmpty(),
            packageName = packageName
        )
    }

}
