package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.utils.PersistentValue
import java.util.UUID

/**
 * The device's id (a random id made on first use and kept), model and brand.
 */
class DeviceInfoProvider(context: Context) {

    private var storedDeviceId by PersistentValue(context, "device_id", "")

    fun getDeviceId(): String? {
        // An empty stored id means none was made yet. The new random id is stored, so later calls
        // return the same one.
        if (storedDeviceId.isEmpty()) {
            storedDeviceId = UUID.randomUUID().toString()
        }
        return storedDeviceId
    }

    fun getDeviceModel(): String = Build.MODEL.orEmpty()

    fun getDeviceBrand(): String = Build.BRAND.orEmpty()
}

class DeviceManager(context: Context) {

    /**
     * Read once at construction and never null.
     */
    val deviceId: String = DeviceInfoProvider(context).getDeviceId().orEmpty()
}
