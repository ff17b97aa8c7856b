/*
 * Reads the host app's label and version name through the package manager, answering null whenever
 * the lookup throws.
 */
package com.syvonix.lib.applet.utils

import android.content.Context

/** The host app's name and version name. */
object AppUtils {

    @JvmStatic
    fun getAppName(context: Context): String? = try {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    @JvmStatic
    fun getAppVersion(context: Context): String? = try {
        // The package's own info is read with no flags, and its versionName can itself be null.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
