package com.syvonix.lib.applet.rest.model

/**
 * The framework (the applet JS runtime) the server hands out: its version and build and where to
 * download its zip.
 */
data class FrameworkInfo(
    val version: String = "",
    val sequence: Int = 0,
    val downUrl: String = "",
    val downMd5: String = ""
)

/**
 * Every field is nullable: null means the server left it out of the answer.
 */
data class ReportConfig(
    val reportable: Boolean? = null,
    val reportCountThreshold: Int? = null,
    val reportInterval: Int? = null,
    val reportMsgSizeThreshold: Int? = null,
    val reportMsgTypes: List<String?>? = null
)
