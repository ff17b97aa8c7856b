/*
 * Builds the list of gray-release version configs for an applet from entries kept in one shared
 * map. The map's entries come first in the list, followed by whatever the applet handler returns
 * for the app id. addDeviceInfo fills in device model, system and runtime versions. The network
 * type is read again on each query, so a changed network replaces the older entry.
 */
package com.syvonix.lib.applet.gray

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.AndroidSystemVersion
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

object GrayVersionManager {

    private val extraInfo = mutableMapOf<String, Any>()

    private fun addNetType(){
        // Needs FinAppClient.application to be set, or the !! throws. A null network type keeps
        // any earlier value.
        NetworkUtils.getNetworkType(FinAppClient.application!!)?.let {
            extraInfo["netType"] = it
        }
    }

    /**
     * 调用该方法返回扩展参数
     */
    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        addNetType()
        return extraInfo.map { GrayAppletVersionConfig(it.key, it.value)}.toMutableList().apply {
            addAll(FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId) ?: emptyList())
        }.also { FinAppTrace.d("GrayVersionManager","grayAppletVersionConfigs : $it") }
    }

    fun addDeviceInfo(){
        extraInfo["phoneModels"]= android.os.Build.MODEL
        extraInfo["aSysVer"]= AndroidSystemVersion
        extraInfo["aRunTimeVer"]= "2.35.9"
        addNetType()
    }
}
