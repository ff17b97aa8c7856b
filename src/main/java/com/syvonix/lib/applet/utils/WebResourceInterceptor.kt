package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.api.file.fileContent
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletHolder
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipFile

/**
 * Serves the applet's own files (finfile://tmp_..., finfile://store_..., finfile://usr/...) to its
 * web views, which cannot load that scheme themselves, and the entries of its zips that readZipEntry
 * answers with URLs.
 */
object WebResourceInterceptor {

    private const val SCHEME = "finfile://"
    private const val ZIP_ENTRY = "?_type=finfile&"

    /** For the running applet. */
    @JvmStatic
    fun intercept(context: Context, url: String?): WebResourceResponse? {
        // This is checked before AppletHolder.appConfig is read, so other urls pass on to the web
        // view untouched.
        if (url?.startsWith(SCHEME) != true && url?.contains(ZIP_ENTRY) != true) return null
        return intercept(context, AppletHolder.appConfig, url)
    }

    @JvmStatic
    fun intercept(context: Context, appConfig: AppConfig, url: String?): WebResourceResponse? {
        if (url?.contains(ZIP_ENTRY) == true) return zipEntry(context, appConfig, url)
        if (url?.startsWith(SCHEME) != true) return null
        // The query is dropped before the finfile url is mapped to a path.
        val file = File(appConfig.getFinFileAbsolutePath(context, url.substringBefore("?")))
        if (!file.isFile) return null
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
        // Unknown extensions are served as raw bytes.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        // The stream is left open for the web view to read.
        return WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
    }

    /**
     * readZipEntry's URL for an entry of the zip finfile://<zip>: https://<zip>?_type=finfile&path=<entry>
     * &encoding=..&position=..&length=.. (-1: to the end). Binary is served as the entry's bytes, other
     * encodings as the file APIs give the content.
     */
    private fun zipEntry(context: Context, appConfig: AppConfig, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        val file = File(appConfig.getFinFileAbsolutePath(context, SCHEME + url.substringBefore("?").removePrefix("https://")))
        if (!file.isFile) return null
        // The whole entry is read into memory before slicing.
        val bytes = ZipFile(file).use { zip ->
            val entry = zip.getEntry(uri.getQueryParameter("path") ?: return null) ?: return null
            zip.getInputStream(entry).use { it.readBytes() }
        }
        val position = uri.getQueryParameter("position")?.toIntOrNull() ?: 0
        val length = uri.getQueryParameter("length")?.toIntOrNull() ?: -1
        // For example, position 2 and length 3 give bytes 2 to 4; a length of -1 reads to the end.
        val slice = bytes.copyOfRange(position, if (length == -1) bytes.size else position + length)
        val encoding = uri.getQueryParameter("encoding") ?: "binary"
        // Binary goes out without a charset. Other encodings are converted by fileContent and sent
        // as UTF-8 text.
        if (encoding == "binary") return WebResourceResponse("application/octet-stream", null, slice.inputStream())
        return WebResourceResponse("text/plain", "UTF-8", fileContent(slice, encoding).toByteArray().inputStream())
    }
}
