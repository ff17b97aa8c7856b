package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletHolder
import java.io.File
import java.io.FileInputStream

/**
 * Serves the applet's own files (finfile://tmp_..., finfile://store_..., finfile://usr/...) to its
 * web views, which cannot load that scheme themselves.
 */
object WebResourceInterceptor {

    private const val SCHEME = "finfile://"

    /** For the running applet. */
    @JvmStatic
    fun intercept(context: Context, url: String?): WebResourceResponse? {
        if (url?.startsWith(SCHEME) != true) return null
        return intercept(context, AppletHolder.appConfig, url)
    }

    @JvmStatic
    fun intercept(context: Context, appConfig: AppConfig, url: String?): WebResourceResponse? {
        if (url?.startsWith(SCHEME) != true) return null
        val file = File(appConfig.getFinFileAbsolutePath(context, url.substringBefore("?")))
        if (!file.isFile) return null
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        return WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
    }
}
