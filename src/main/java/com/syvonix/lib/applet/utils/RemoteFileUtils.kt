package com.syvonix.lib.applet.utils

import android.util.Base64
import okhttp3.Request
import java.io.File

/**
 * Remote sources of images and media: http(s) or protocol-relative ("//host/...") urls, and
 * "data:<mime>;base64,<content>" urls.
 */
object RemoteFileUtils {

    /**
     * A protocol-relative "//host" counts as remote; normalizeUrl gives it "https:".
     */
    @JvmStatic
    fun isRemote(url: String?): Boolean = url != null &&
            (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//"))

    /** Anything that is not a local path: a remote url or a base64 data url. */
    @JvmStatic
    fun isRemoteFile(url: String?): Boolean = isRemote(url) || isBase64(url)

    /** A protocol-relative url gets "https:". */
    @JvmStatic
    fun normalizeUrl(url: String): String = if (url.startsWith("//")) "https:$url" else url

    /**
     * Any data url containing ";base64," counts, whatever its mime type.
     */
    @JvmStatic
    fun isBase64(url: String?): Boolean = url != null && url.startsWith("data:") && url.contains(";base64,")

    /** The content after "base64,". */
    @JvmStatic
    fun getBase64Content(url: String): String = url.substringAfter("base64,")

    @JvmStatic
    fun extractBase64(url: String): String = getBase64Content(url)

    /** Decodes the base64 content into the file; null when it does not decode or write. */
    @JvmStatic
    fun base64ToFile(base64: String, path: String): File? = try {
        val file = File(path)
        // Missing parent folders are created first.
        file.parentFile?.mkdirs()
        // Base64.DEFAULT accepts line breaks; content that does not decode throws and gives null.
        file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
        file
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Downloads on the calling thread; null unless the server answers 2xx and the file is written. */
    @JvmStatic
    fun downloadFile(url: String, path: String): File? {
        return try {
            JsonConverter.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // Returning from inside use still closes the response.
                    return null
                }
                val file = File(path)
                // The file is returned only when the copy reports success.
                if (FileUtil.copyStreamToFile(body.byteStream(), file.absolutePath)) file else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
