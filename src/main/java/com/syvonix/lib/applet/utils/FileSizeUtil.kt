package com.syvonix.lib.applet.utils

import java.io.File

object FileSizeUtil {

    /** Bytes of a file, or of everything inside a folder. */
    @JvmStatic
    fun getSize(file: File): Long {
        if (file.isFile) {
            return file.length()
        }
        // A missing path or unreadable folder gives null from listFiles, counted as 0.
        return file.listFiles()?.sumOf { getSize(it) } ?: 0L
    }
}
