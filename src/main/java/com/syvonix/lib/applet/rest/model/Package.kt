package com.syvonix.lib.applet.rest.model

/**
 * A package of an applet: the main one ("__APP__") or a subpackage under [root], with its pages
 * and where to download it.
 */
data class Package(
    val name: String? = null,
    val root: String? = null,
    val pages: List<String?>? = null,
    val independent: Boolean? = null,
    val filename: String? = null,
    val fileUrl: String? = null,
    val fileMd5: String? = null
)
