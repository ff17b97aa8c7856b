package com.syvonix.lib.applet.model

import android.net.Uri

/**
 * A file the user picked or captured: its content uri and its path on disk.
 */
data class FileInfo(val uri: Uri?, val path: String?)
