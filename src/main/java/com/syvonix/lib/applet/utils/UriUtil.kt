/*
 * Opens a uri's content through the content resolver; a null uri or a failed open gives null, and
 * otherwise the caller owns the stream and must close it.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import java.io.InputStream

object UriUtil {

    /**
     * source can be null if the resolver returns no stream.
     */
    class QueryResult(val source: InputStream?)

    /** Opens the uri's content; null when it cannot be opened. */
    @JvmStatic
    fun query(context: Context, uri: Uri?, mimeType: String?): QueryResult? {
        uri ?: return null
        return try {
            QueryResult(context.contentResolver.openInputStream(uri))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
