package com.syvonix.lib.applet.sdk.model

/** The applets a store server found for a search, and how many it holds in all. */
data class SearchAppletResponse(val list: List<SearchedApplet>?, val total: Int)

/**
 * Every field is nullable; items hold whatever the server filled in.
 */
data class SearchedApplet(
    val appId: String?,
    val name: String?,
    val logo: String?,
    val description: String?,
    val organName: String?
)
