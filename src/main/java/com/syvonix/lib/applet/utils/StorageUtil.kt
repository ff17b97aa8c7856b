/*
 * Every path here is built from the same three inputs (store name, framework version, app id), and
 * a null input always becomes an empty segment, so equal inputs always give the same location.
 * Only getServiceHtmlFile and getAppDirPath create folders; the other getters build paths and
 * leave them uncreated. Applet sources depend on the framework version, but the temp, usr and
 * store folders depend only on store and app id, so they stay put when the framework version
 * changes. The three unzip-info methods share one private preferences file and the key
 * unzippedInfoKey builds: save writes a record, get reads it back, remove drops it.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * Where the SDK keeps its files, under <files>/applet/<storeName>/:
 *  framework-archives/                 downloaded framework zips
 *  framework/<fv>/                     an unzipped framework (script/...)
 *  framework/<fv>/service/service.html the preloaded service page
 *  framework/<fv>/<appId>/             an unzipped applet and its subpackages (its source folder,
 *                                      one level below the framework, so "../script/" reaches it)
 *  applets/<appId>/temp|usr|store      the applet's temp files, user data and saved files
 *  archives/<appId>/<type>-<version>-<md5>/  downloaded applet and subpackage zips
 * fv is the framework version.
 */
object StorageUtil {

    /**
     * Renaming this file name makes every unzip record saved so far unreadable.
     */
    private const val UNZIPPED_INFO_PREFS = "applet_unzipped_info"

    /**
     * Root of all SDK files, for example <files>/applet; every other path except the image cache
     * hangs below it.
     */
    @JvmStatic
    fun getRootDir(context: Context): String = File(context.filesDir, "applet").absolutePath

    /**
     * A null store name becomes an empty segment rather than the text "null".
     */
    private fun storeDir(context: Context, storeName: String?) = File(getRootDir(context), storeName.orEmpty())

    /**
     * For store "s" and app "a" this is <files>/applet/s/applets/a.
     */
    private fun appletDir(context: Context, storeName: String?, appId: String?) =
        File(storeDir(context, storeName), "applets/${appId.orEmpty()}")

    /**
     * Lives in the cache folder, outside the store tree; the trailing separator lets callers
     * append a file name directly.
     */
    @JvmStatic
    fun getDiskCacheDirPath(context: Context): String =
        File(context.cacheDir, "applet_images").absolutePath + File.separator

    /**
     * No trailing separator and not created, unlike getAppDirPath.
     */
    @JvmStatic
    fun getFrameworkArchivesPath(context: Context, storeName: String?): String =
        File(storeDir(context, storeName), "framework-archives").absolutePath

    /**
     * Returned as a File and not created; the unzip step is what fills it.
     */
    @JvmStatic
    fun getFrameworkPath(context: Context, storeName: String?, frameworkVersion: String?): File =
        File(storeDir(context, storeName), "framework/${frameworkVersion.orEmpty()}")

    /** The preloaded service page; its folder is created. */
    @JvmStatic
    fun getServiceHtmlFile(context: Context, storeName: String?, frameworkVersion: String?): File {
        // Created here so the page can be written into it straight away; service.html itself is
        // not created.
        val dir = File(getFrameworkPath(context, storeName, frameworkVersion), "service")
        dir.mkdirs()
        return File(dir, "service.html")
    }

    /**
     * The applet's sources sit inside the framework version folder, so a new framework version
     * gives a new, empty source folder.
     */
    @JvmStatic
    fun getMiniAppDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        File(getFrameworkPath(context, storeName, frameworkVersion), appId.orEmpty())

    /**
     * Same folder as getMiniAppDir; changing getMiniAppDir moves every caller of this name too.
     */
    @JvmStatic
    fun getMiniAppSourceDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        getMiniAppDir(context, storeName, frameworkVersion, appId)

    /**
     * Also the same folder as getMiniAppDir.
     */
    @JvmStatic
    fun getMiniAppSourcePath(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        getMiniAppDir(context, storeName, frameworkVersion, appId)

    /** The folder the applet's zip is unzipped into. */
    @JvmStatic
    fun getMiniAppUnzipDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        getMiniAppDir(context, storeName, frameworkVersion, appId)

    /**
     * frameworkVersion plays no part in this path, so temp files are shared across framework
     * versions.
     */
    @JvmStatic
    fun getMiniAppTempDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        File(appletDir(context, storeName, appId), "temp")

    /**
     * Like the temp folder, user data depends only on store and app id.
     */
    @JvmStatic
    fun getMiniAppUserDataDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        File(appletDir(context, storeName, appId), "usr")

    /**
     * Files the applet saves; same parent as temp and usr.
     */
    @JvmStatic
    fun getMiniAppStoreDir(context: Context, storeName: String?, appId: String?): File =
        File(appletDir(context, storeName, appId), "store")

    /** The folder a version of an applet's zips are downloaded into. */
    @JvmStatic
    fun getArchivePath(
        context: Context,
        storeName: String?,
        appId: String?,
        appType: String?,
        version: String?,
        fileMd5: String?
    ): String = File(storeDir(context, storeName), "archives/${appId.orEmpty()}/${appType.orEmpty()}-${version.orEmpty()}-${fileMd5.orEmpty()}").absolutePath

    /**
     * For type "release", version "1.0" and md5 "ab" this ends in archives/<appId>/release-1.0-ab,
     * so a new version or a new md5 gets its own folder.
     */
    @JvmStatic
    fun getPackageArchiveDir(context: Context, appInfo: FinAppInfo): File = File(
        getArchivePath(
            context,
            appInfo.finStoreConfig.storeName,
            appInfo.appId,
            appInfo.appType,
            appInfo.appVersion,
            appInfo.md5
        )
    )

    /** The applet's archive folder, created, with a trailing separator. */
    @JvmStatic
    fun getAppDirPath(context: Context, appInfo: FinAppInfo): String {
        // mkdirs' result is not checked; a folder that could not be made shows up later when
        // writing into it fails.
        val dir = getPackageArchiveDir(context, appInfo)
        dir.mkdirs()
        // The trailing separator lets callers concatenate a file name onto the result.
        return dir.absolutePath + File.separator
    }

    /** A package counts as cached once its renamed subpackage config is in the source folder. */
    @JvmStatic
    fun isPackageCached(context: Context, appInfo: FinAppInfo, packageName: String): Boolean = File(
        getMiniAppSourcePath(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appInfo.appId),
        "${packageName}_subPackageConfig.json"
    ).exists()

    /**
     * Stores the record as Gson JSON under the store/version/app key; apply writes to disk in the
     * background, while a read through the same preferences sees the value at once.
     */
    @JvmStatic
    fun saveAppUnzippedInfo(
        context: Context,
        storeName: String?,
        frameworkVersion: String?,
        appId: String?,
        info: FinAppUnzippedInfo
    ) {
        context.getSharedPreferences(UNZIPPED_INFO_PREFS, Context.MODE_PRIVATE).edit()
            .putString(unzippedInfoKey(storeName, frameworkVersion, appId), gSon.toJson(info))
            .apply()
    }

    @JvmStatic
    fun getAppUnzippedInfo(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): FinAppUnzippedInfo? {
        // A key never saved, or already removed, returns null here without parsing.
        val json = context.getSharedPreferences(UNZIPPED_INFO_PREFS, Context.MODE_PRIVATE)
            .getString(unzippedInfoKey(storeName, frameworkVersion, appId), null) ?: return null
        // JSON that no longer parses into FinAppUnzippedInfo is reported as null, the same as
        // having no record.
        return try {
            gSon.fromJson(json, FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun removeAppUnzippedInfo(context: Context, storeName: String?, frameworkVersion: String?, appId: String?) {
        // Removing a key that is absent changes nothing.
        context.getSharedPreferences(UNZIPPED_INFO_PREFS, Context.MODE_PRIVATE).edit()
            .remove(unzippedInfoKey(storeName, frameworkVersion, appId))
            .apply()
    }

    /**
     * For store "s", version "1.2.0" and app "a1" the key is "s/1.2.0/a1"; a null and an empty
     * value give the same segment.
     */
    private fun unzippedInfoKey(storeName: String?, frameworkVersion: String?, appId: String?) =
        "${storeName.orEmpty()}/${frameworkVersion.orEmpty()}/${appId.orEmpty()}"
}
