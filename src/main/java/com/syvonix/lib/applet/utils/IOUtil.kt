/*
 * Closes any number of streams one after another: a null is skipped, and a failure on one is
 * printed while the rest still get closed.
 */
package com.syvonix.lib.applet.utils

import java.io.Closeable

/**
 * Closes streams, ignoring nulls and errors on close.
 */
object IOUtil {

    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        closeables.forEach {
            try {
                it?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same as closeQuietly, so it never throws either.
     */
    @JvmStatic
    fun close(vararg closeables: Closeable?) = closeQuietly(*closeables)

    @JvmStatic
    fun closeAll(vararg closeables: Closeable?) = closeQuietly(*closeables)
}
