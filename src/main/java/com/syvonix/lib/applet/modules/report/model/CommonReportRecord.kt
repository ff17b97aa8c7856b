package com.syvonix.lib.applet.modules.report.model

/**
 * The host app, device and APM domain that the common report sends; field names are the ones the
 * server reads.
 */
data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: CommonDeviceInfo,
    val env_info: EnvInfo
)

data class CommonAppInfo(val app_name: String, val sdk_version: String)

data class CommonDeviceInfo(
    val device_id: String?,
    val model: String,
    val os: String,
    val os_version: String
)

data class EnvInfo(val domain: String)
