package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File

/**
 * Extraction and renames run synchronously on the caller's thread. Every outcome is reported
 * through the optional callback; nothing is returned or thrown.
 */
object ZipUtils {

    /**
     * Extracts [zipPath] into [destDir] on the calling thread. The archive may be encrypted with
     * [password]. Each entry named by a key of [renames] is moved to the name given as its value,
     * in the same folder, after extraction.
     */
    @JvmStatic
    fun unzip(
        zipPath: String,
        destDir: String,
        password: String?,
        renames: Map<String, String?>?,
        callback: UnzipCallback?
    ) {
        val zipFile = File(zipPath)
        if (!zipFile.isFile) {
            callback?.onFailure("zip file not found: $zipPath")
            return
        }
        try {
            ZipFile(zipFile, password?.toCharArray()).use { zip ->
                if (!zip.isValidZipFile) {
                    callback?.onFailure("invalid zip file: $zipPath")
                    // Because use is inline, this returns from unzip itself. The archive is still
                    // closed, and neither the renames nor onSuccess run.
                    return
                }
                callback?.onStarted()
                zip.extractAll(destDir)
            }
            // Renames run only after the archive is closed. A blank target name, or an entry that
            // was not extracted, skips that pair.
            renames?.forEach { (from, to) ->
                val source = File(destDir, from)
                if (to.isNullOrBlank() || !source.exists()) {
                    return@forEach
                }
                val target = File(source.parentFile, to)
                // Removes an existing target first, because File.renameTo is not guaranteed to
                // replace one on every platform.
                target.delete()
                source.renameTo(target)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onFailure(e.message ?: e.toString())
            return
        }
        callback?.onSuccess()
    }
}
