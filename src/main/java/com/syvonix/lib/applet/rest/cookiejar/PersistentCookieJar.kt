package com.syvonix.lib.applet.rest.cookiejar

import com.syvonix.lib.applet.rest.cookiejar.cache.MemoryCookieStore
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies of the applet's requests in memory, and those that outlive the session
 * (persistent ones) also on disk, so they are there again after a restart.
 */
class PersistentCookieJar(
    private val cache: MemoryCookieStore,
    private val persistence: PersistentCookieStore
) : CookieJar {

    init {
        // Loads the stored cookies at construction, so the first request already sends cookies
        // kept from earlier runs.
        cache.addAll(persistence.loadAll())
    }

    /**
     * Both entry points lock the jar, since MemoryCookieStore has no locking of its own.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        // Session cookies stay in memory only and are lost with this jar.
        persistence.saveAll(cookies.filter { it.persistent() })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expiry is checked only here; expired cookies leave the disk too, so a restart does not
        // bring them back.
        val expired = cache.removeIf { it.expiresAt() < now }
        if (expired.isNotEmpty()) persistence.removeAll(expired)
        return cache.all().filter { it.matches(url) }
    }
}
