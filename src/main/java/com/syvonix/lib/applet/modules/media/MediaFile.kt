/*
 * Wraps a picked uri and reads its type and name on demand; the companion gathers the uris a
 * picker returned, from the result intent or its extras, and fromUris wraps each one. Nothing is
 * cached, so every call asks the content resolver again.
 */
package com.syvonix.lib.applet.modules.media

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

/**
 * A file the user picked (chooseMessageFile): its uri, with its type and name read from the
 * content resolver, or from the path for file uris.
 */
class MediaFile(private val uri: Uri) {

    fun getUri(): Uri = uri

    fun getMimeType(context: Context): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // When the resolver knows no type, the extension of the uri text is tried next.
            context.contentResolver.getType(uri)?.let { return it }
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        // Lowercased so that "PDF" and "pdf" look up the same entry.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension?.lowercase())
    }

    fun getName(context: Context): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // The column can be absent (index -1) or null; either case falls
                            // through to the uri's last segment.
                            if (index >= 0 && !cursor.isNull(index)) {
                                return cursor.getString(index)
                            }
                        }
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uri.lastPathSegment
    }

    companion object {
        /**
         * The uris a picker returned: its data uri and every uri of its clip data.
         */
        fun getUrisFromIntent(intent: Intent?): List<Uri>? {
            intent ?: return null
            val uris = ArrayList<Uri>()
            intent.data?.let { uris.add(it) }
            intent.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    // A uri that is both the data uri and a clip item is listed once; an intent
                    // with neither gives an empty list, not null.
                    clip.getItemAt(i).uri?.let { if (!uris.contains(it)) uris.add(it) }
                }
            }
            return uris
        }

        /**
         * The uris a picker put in its extras, as single values or lists.
         */
        @Suppress("DEPRECATION")
        fun getUrisFromExtras(extras: Bundle?): List<Uri>? {
            extras ?: return null
            val uris = ArrayList<Uri>()
            for (key in extras.keySet()) {
                // Values of other types are skipped, and no duplicates are removed here.
                when (val value = extras.get(key)) {
                    is Uri -> uris.add(value)
                    is Collection<*> -> value.filterIsInstance<Uri>().forEach { uris.add(it) }
                    is Array<*> -> value.filterIsInstance<Uri>().forEach { uris.add(it) }
                }
            }
            return uris
        }

        fun fromUris(@Suppress("UNUSED_PARAMETER") context: Context, uris: List<Uri>?): List<MediaFile> {
            return uris.orEmpty().map { MediaFile(it) }
        }
    }
}
