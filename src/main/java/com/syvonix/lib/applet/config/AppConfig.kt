package com.syvonix.lib.applet.config

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.withHtmlSuffix
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The running applet's configuration: its app.json (pages, window, per-page settings, tabBar,
 * preloadRule, plugins), read from the applet's source folder when the container starts and
 * replaced by what the service sends with serviceStart/serviceReady; plus the applet's folders.
 * Page paths are used with their ".html" suffix, as the container loads them.
 */
class AppConfig(private val appInfo: FinAppInfo, context: Context) {

    val appId: String = appInfo.appId.orEmpty()

    val userId: String?
        get() = appInfo.userId

    /**
     * This is read once, at construction. If app.json is missing or is not JSON, the config is an
     * empty object and every getter returns its default until initConfig supplies a config.
     */
    private var config: JSONObject = readAppJson(context)

    /**
     * This lives outside config, so a new config from initConfig does not reset it.
     */
    private var showBackToHomePage = false

    private val window: JSONObject
        get() = config.optJSONObject("window") ?: JSONObject()

    /**
     * A tabBar whose list is missing or empty counts as no tab bar, so every tab getter returns
     * null and isTabPage returns false.
     */
    private val tabBar: JSONObject?
        get() = config.optJSONObject("tabBar")?.takeIf { (it.optJSONArray("list")?.length() ?: 0) > 0 }

    /**
     * entryPagePath wins when it is not blank. Otherwise the first entry of pages is used, for
     * example pages ["index/index"] gives index/index with its .html suffix. With neither, it is
     * the suffixed empty string.
     */
    val rootPath: String
        get() = config.optString("entryPagePath").ifBlank { config.optJSONArray("pages")?.optString(0).orEmpty() }
            .withHtmlSuffix()

    val darkMode: Boolean
        get() = config.optBoolean("darkmode")

    val isCustomTabBar: Boolean
        get() = tabBar?.optBoolean("custom") == true

    val tabBarColor: String?
        get() = tabBar?.optString("color")

    val tabBarSelectedColor: String?
        get() = tabBar?.optString("selectedColor")

    val tabBarBackgroundColor: String?
        get() = tabBar?.optString("backgroundColor")

    val tabBarBorderStyle: String?
        get() = tabBar?.optString("borderStyle")

    private fun readAppJson(context: Context): JSONObject {
        val file = File(getMiniAppSourcePath(context), "app.json")
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            FinAppTrace.e("AppConfig", "read ${file.absolutePath} failed: ${e.message}")
            JSONObject()
        }
    }

    /**
     * The service sends the applet's config with serviceStart or serviceReady; an object that
     * holds pages replaces the one read from app.json.
     */
    fun initConfig(context: Context, params: String?) {
        val json = try {
            // A null params returns before parsing. Malformed JSON is dropped without a trace, and
            // the current config stays.
            JSONObject(params ?: return)
        } catch (e: Exception) {
            return
        }
        // The config may come wrapped in an appConfig field or as the whole message. An object
        // without pages is ignored, so a partial message never wipes the page list.
        val received = json.optJSONObject("appConfig") ?: json
        if (received.has("pages")) {
            config = received
        }
    }

    /** The page's own settings (app.json "page" keyed by path with or without ".html") over "window". */
    private fun option(path: String?, name: String): Any? {
        // Uri.parse strips the query, then the leading slash and ".html" are removed. So
        // "/pages/a.html?x=1" looks up key "pages/a" first and then "pages/a.html".
        val key = Uri.parse(path.orEmpty()).path.orEmpty().removePrefix("/").removeSuffix(".html")
        val pages = config.optJSONObject("page")
        val page = pages?.optJSONObject(key) ?: pages?.optJSONObject("$key.html")
        // A page entry may hold its settings under window or directly at its top level. A name the
        // page lacks falls through to the global window.
        val pageWindow = page?.optJSONObject("window") ?: page
        return pageWindow?.opt(name) ?: window.opt(name)
    }

    /**
     * A value that is not a string, such as a number, or a blank string gives the default.
     */
    private fun string(path: String?, name: String, default: String): String =
        (option(path, name) as? String)?.takeIf { it.isNotBlank() } ?: default

    /**
     * Only a JSON boolean true counts; the string "true" gives false, and so does a missing key.
     */
    private fun flag(path: String?, name: String): Boolean = option(path, name) == true

    fun getNavigationBarTitleText(path: String?): String = string(path, "navigationBarTitleText", "")

    fun getNavigationBarTextStyle(context: Context, path: String?): String =
        string(path, "navigationBarTextStyle", "black")

    fun getNavigationBarBackgroundColor(context: Context, path: String?): String =
        string(path, "navigationBarBackgroundColor", "#ffffff")

    fun getBackgroundColor(context: Context, path: String?): String = string(path, "backgroundColor", "#ffffff")

    /** app.json's "dark"/"light" as the colour of the refresh header's text. */
    fun getBackgroundTextStyle(context: Context, path: String?): String =
        when (val style = string(path, "backgroundTextStyle", "dark")) {
            "dark" -> "#000000"
            "light" -> "#ffffff"
            else -> style
        }

    fun getNavigationStyle(path: String?): String = string(path, "navigationStyle", "default")

    fun getPageOrientation(path: String?): String = string(path, "pageOrientation", "portrait")

    fun isEnablePullDownRefresh(path: String?): Boolean = flag(path, "enablePullDownRefresh")

    fun isNavigationBarTitleFixed(path: String?): Boolean = flag(path, "navigationBarTitleFixed")

    /** True when the page may show its back button: its window config does not set disableNavigationBack. */
    fun isNavigationBackEnabled(path: String?): Boolean = !flag(path, "disableNavigationBack")

    fun isHideNavigationBarCloseButton(path: String?): Boolean = flag(path, "navigationBarHideCloseButton")

    fun isHideNavigationBarMoreButton(path: String?): Boolean = flag(path, "navigationBarHideMoreButton")

    fun isShowBackToHomePage(): Boolean = showBackToHomePage

    fun setShowBackToHomePage(show: Boolean) {
        showBackToHomePage = show
    }

    /**
     * Both sides carry .html and no leading slash, so "/index/index" matches a rootPath of
     * "index/index.html".
     */
    fun isRootPath(url: String?): Boolean = url.withHtmlSuffix().removePrefix("/") == rootPath.removePrefix("/")

    fun isTopTabBar(): Boolean = tabBar?.optString("position") == "top"

    fun getTabItemList(): List<TabItemInfo>? {
        val list = tabBar?.optJSONArray("list") ?: return null
        // List entries that are not objects are skipped. Blank icon paths become null, and page
        // paths are stored in the same form isTabPage compares against.
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            TabItemInfo(
                it.optString("pagePath").withHtmlSuffix().removePrefix("/"),
                it.optString("text"),
                it.optString("iconPath").ifBlank { null },
                it.optString("selectedIconPath").ifBlank { null }
            )
        }
    }

    fun isTabPage(path: String?): Boolean {
        val page = path.withHtmlSuffix().removePrefix("/")
        return getTabItemList()?.any { it.pagePath == page } == true
    }

    /** "plugin://name/page" names a page of a plugin listed in app.json's "plugins". */
    fun replacePluginUrl(pagePath: String?): String {
        val path = pagePath.orEmpty()
        if (!path.startsWith("plugin://")) return path
        val rest = path.removePrefix("plugin://")
        val name = rest.substringBefore("/")
        val provider = config.optJSONObject("plugins")?.optJSONObject(name)?.optString("provider")
        return "__plugin__/${provider?.ifBlank { null } ?: name}/${rest.substringAfter("/", "")}"
    }

    class PreloadRuleItem(val network: String?, val packages: List<String>?)

    fun getPreloadRuleItem(page: String?): PreloadRuleItem? {
        val key = Uri.parse(page.orEmpty()).path.orEmpty().removePrefix("/").removeSuffix(".html")
        val rule = config.optJSONObject("preloadRule")?.optJSONObject(key) ?: return null
        /**
         * network is "wifi" when the rule omits it, and packages is null when the rule has none.
         */
        return PreloadRuleItem(rule.optString("network", "wifi"), rule.optJSONArray("packages")?.toStrings())
    }

    private fun JSONArray.toStrings(): List<String> = (0 until length()).map { optString(it) }

    private fun storeName() = appInfo.finStoreConfig.storeName

    /** The applet's unzipped files, with a trailing separator. */
    fun getMiniAppSourcePath(context: Context): String =
        StorageUtil.getMiniAppSourcePath(context, storeName(), appInfo.frameworkVersion, appId).absolutePath + File.separator

    fun getMiniAppTempPath(context: Context): String =
        dir(StorageUtil.getMiniAppTempDir(context, storeName(), appInfo.frameworkVersion, appId))

    fun getMiniAppUserDataPath(context: Context): String =
        dir(StorageUtil.getMiniAppUserDataDir(context, storeName(), appInfo.frameworkVersion, appId))

    fun getMiniAppStorePath(context: Context): String =
        dir(StorageUtil.getMiniAppStoreDir(context, storeName(), appId))

    /**
     * The folder is created on every call, so a caller can write into the returned path at once.
     */
    private fun dir(file: File): String {
        file.mkdirs()
        return file.absolutePath + File.separator
    }

    /** "finfile://usr/a" lies in the user data folder. */
    fun getUserDataFileAbsolutePath(context: Context, path: String): String =
        getMiniAppUserDataPath(context) + path.removePrefix("finfile://usr").removePrefix("/")

    /** "finfile://store_x" lies in the store folder, "finfile://usr/x" in user data, others in temp. */
    fun getFinFileAbsolutePath(context: Context, path: String): String {
        val name = path.removePrefix("finfile://")
        return when {
            name.startsWith("usr/") || name == "usr" -> getUserDataFileAbsolutePath(context, path)
            name.startsWith("store/") -> getMiniAppStorePath(context) + name.removePrefix("store/")
            name.startsWith("store_") -> getMiniAppStorePath(context) + name
            name.startsWith("temp/") -> getMiniAppTempPath(context) + name.removePrefix("temp/")
            else -> getMiniAppTempPath(context) + name
        }
    }

    /** finfile:// paths as above; a path in the applet's own folders as it is; any other path is a file of the applet's package. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String = when {
        path.startsWith("finfile://") -> getFinFileAbsolutePath(context, path)
        // These calls also create the temp, user data and store folders. A path already inside one
        // of the four folders is returned unchanged, so a result of this method can be passed back
        // in.
        listOf(getMiniAppSourcePath(context), getMiniAppTempPath(context), getMiniAppUserDataPath(context), getMiniAppStorePath(context))
            .any { path.startsWith(it) } -> path
        else -> getMiniAppSourcePath(context) + path.removePrefix("/")
    }

    fun getLocalFile(context: Context, path: String): File = File(getLocalFileAbsolutePath(context, path))
}
