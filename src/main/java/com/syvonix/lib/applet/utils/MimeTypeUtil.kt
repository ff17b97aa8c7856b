package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap

object MimeTypeUtil {

    /** The extension (without dot) of a MIME type such as "image/png; charset=x", or null. */
    @JvmStatic
    fun getExtension(mimeType: String): String? {
        // Parameters and case are dropped, so "Image/PNG; charset=x" looks up "image/png".
        val type = mimeType.substringBefore(';').trim().lowercase()
        if (type.isEmpty()) {
            return null
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
    }
}
