package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach, by kind, with the organisation's white and black lists.
 */
data class AppRuntimeDomain(
    val business: Business? = null,
    val service: Service? = null,
    val whitelist: DomainList? = null,
    val blacklist: DomainList? = null
) {
    data class Business(val domains: List<String>? = null)

    /**
     * Allowed domains per kind of network call; a null list means the server sent none.
     */
    data class Service(
        val download: List<String>? = null,
        val request: List<String>? = null,
        val socket: List<String>? = null,
        val upload: List<String>? = null
    )

    data class DomainList(val domains: List<String>? = null)
}
