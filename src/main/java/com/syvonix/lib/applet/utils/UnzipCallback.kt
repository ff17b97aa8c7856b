package com.syvonix.lib.applet.utils

/**
 * Outcome of [ZipUtils.unzip]: onStarted once the archive is opened, then onSuccess or onFailure.
 */
interface UnzipCallback {
    fun onStarted()

    fun onSuccess()

    fun onFailure(message: String?)
}

/**
 * Another name for the same type; callers may use either.
 */
typealias UnzipListener = UnzipCallback
