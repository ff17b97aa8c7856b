package com.syvonix.lib.applet.rest.cookiejar.cache

import okhttp3.Cookie

/**
 * Cookies by domain, path and name: a newer cookie of the same three replaces the older one.
 */
class MemoryCookieStore {

    private val cookies = LinkedHashMap<String, Cookie>()

    /**
     * E.g. "host|/|sid"; cookies differing only in value or expiry share a key.
     */
    private fun keyOf(cookie: Cookie) = "${cookie.domain()}|${cookie.path()}|${cookie.name()}"

    fun addAll(list: Collection<Cookie>) {
        // A replaced entry keeps its first position in the map's order.
        list.forEach { cookies[keyOf(it)] = it }
    }

    fun all(): List<Cookie> = cookies.values.toList()

    /**
     * Removes and returns the cookies that match.
     */
    fun removeIf(predicate: (Cookie) -> Boolean): List<Cookie> {
        // Collected before removal, so the map is not changed while it is being iterated.
        val removed = cookies.values.filter(predicate)
        removed.forEach { cookies.remove(keyOf(it)) }
        return removed
    }
}
