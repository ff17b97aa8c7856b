package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * Unzips a framework zip that the host hands over (local applets) into the framework folder of
 * the local store, version 0.0.0, where local applets look for it.
 */
object FrameworkLoader {

    /**
     * Store name and version must match what local applets look up; other values put the framework
     * where they will not find it.
     */
    private const val STORE_NAME = "localApplets"
    private const val VERSION = "0.0.0"

    private fun frameworkDir(context: Context): File = StorageUtil.getFrameworkPath(context, STORE_NAME, VERSION)

    /**
     * True once a framework has been unzipped there (its files lie at the top of the folder; the
     * applets unzipped below it are folders).
     */
    @JvmStatic
    fun isLoaded(context: Context): Boolean = frameworkDir(context).listFiles()?.any { it.isFile } == true

    /**
     * Unzips over what was there; runs on the calling thread.
     */
    @JvmStatic
    fun load(context: Context, frameworkPath: String, callback: UnzipCallback) {
        // The third argument is derived from VERSION, so changing VERSION changes it along with
        // the target folder.
        ZipUtils.unzip(frameworkPath, frameworkDir(context).absolutePath, Md5Utils.md5("miniprogram$VERSION"), null, callback)
    }
}
