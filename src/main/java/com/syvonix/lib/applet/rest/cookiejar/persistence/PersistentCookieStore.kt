package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context
import com.syvonix.lib.applet.main.FinAppHomeActivity
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookies kept in shared preferences, under the id of the applet that received them (taken from
 * the applet activity it is given), so an applet's cookies can be removed with it.
 */
class PersistentCookieStore(context: Context?) {

    /**
     * With a null context prefs is null: saves and removals do nothing and loadAll returns an
     * empty list.
     */
    private val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Empty when the context is not an applet activity; all such stores then share the "|" prefix.
     */
    private val appId: String = (context as? FinAppHomeActivity)?.appId.orEmpty()

    private fun keyOf(cookie: Cookie) = "$appId|${cookie.domain()}|${cookie.path()}|${cookie.name()}"

    fun loadAll(): List<Cookie> {
        val all = prefs?.all ?: return emptyList()
        // Only this applet's keys; entries that are not text, or whose url or cookie does not
        // parse, are skipped.
        return all.filterKeys { it.startsWith("$appId|") }.values.mapNotNull { value ->
            val text = value as? String ?: return@mapNotNull null
            val url = HttpUrl.parse(text.substringBefore('\n')) ?: return@mapNotNull null
            Cookie.parse(url, text.substringAfter('\n'))
        }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs?.edit() ?: return
        cookies.forEach {
            val url = (if (it.secure()) "https://" else "http://") + it.domain() + it.path()
            // Stored as the url, a newline, then the cookie text; loadAll splits at the first
            // newline.
            editor.putString(keyOf(it), url + "\n" + it.toString())
        }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs?.edit() ?: return
        cookies.forEach { editor.remove(keyOf(it)) }
        editor.apply()
    }

    /**
     * Removes every cookie of the applet [appId].
     */
    fun remove(appId: String) {
        val editor = prefs?.edit() ?: return
        // The prefix includes the separator, so removing "a1" leaves "a12" alone.
        prefs.all.keys.filter { it.startsWith("$appId|") }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun clear() {
        // Clears every applet's cookies, not only this store's appId.
        prefs?.edit()?.clear()?.apply()
    }

    companion object {
        private const val PREFS_NAME = "applet_cookies"
    }
}
