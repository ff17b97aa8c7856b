package com.syvonix.lib.applet.page

import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.extensions.getFileExtension
import com.syvonix.lib.applet.extensions.toBase64
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class PageServiceBridge(
    private val appConfig: AppConfig,
    private val pageCore: PageContainer,
    private val onEventListener: OnEventListener
) {
    /**
     * Context is taken from pageCore only on first use.
     */
    private val contextLazy = lazy { pageCore.getContext() }
    private val context: Context by contextLazy

    fun loadImage(event: String?, data: String?) {
        val responder = ImageDataResponder(event)
        if (data.isNullOrBlank()) {
            responder.sendImageResult()
            return
        }
        try {
            val jsonObject = JSONObject(data)
            // optString yields "" for a missing key, so an absent src is caught by the blank check
            // below.
            val src: String? = jsonObject.optString("src")
            if (src.isNullOrBlank()) {
                responder.sendImageResult(src)
                return
            }
            val extension = src.getFileExtension()
            // This branch replies later, from ImageLoadCallback, rather than before loadImage
            // returns.
            if (URLUtil.isNetworkUrl(src)) {
                ImageLoader.get(context).load(src, ImageLoadCallback(responder, src, extension))
            } else {
                if (src.startsWith("finfile://")) {
                    val filePath = appConfig.getFinFileAbsolutePath(context, src)
                    val file = File(filePath)
                    responder.sendImageResult(src, extension, file.toBase64())
                } else {
                    val sourcePath = appConfig.getMiniAppSourcePath(context)
                    // Joined by plain concatenation after dropping one leading slash: "/img/a.png"
                    // with sourcePath "…/src/" gives "…/src/img/a.png".
                    val file = File("${sourcePath}${src.removePrefix("/")}")
                    // A src such as "../x.png" that resolves outside the source directory gets a
                    // reply with no image data.
                    if (!isInsideDirectory(File(sourcePath), file)) {
                        responder.sendImageResult(src, extension)
                        return
                    }
                    responder.sendImageResult(src, extension, file.toBase64())
                }
            }
        } catch (e: JSONException) {
            // Malformed request JSON gets a reply with neither src nor data.
            e.printStackTrace()
            responder.sendImageResult()
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments. Appending the separator keeps a
     * sibling such as "…/src2" from matching base "…/src". An IOException counts as outside.
     */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        return try {
            val base = dir.canonicalPath
            val target = file.canonicalPath
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            target == base || target.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    fun notifySubscribeHandler(name: String?, data: String?, webViewId: Int) {
        onEventListener.notifyServiceSubscribeHandler(name, data, webViewId)
    }

    fun notifyServiceLoadPackage(packages: List<Package>) {
        onEventListener.notifyServiceLoadPackageJs(packages)
    }

    private class ImageLoadCallback(
        private val responder: ImageDataResponder,
        private val src: String?,
        private val ext: String?
    ) : FileCallback {
        override fun onLoadSuccess(file: File) {
            responder.sendImageResult(src, ext, file.toBase64())
        }

        override fun onLoadFailure() {
            responder.sendImageResult(src, ext)
        }
    }

    /**
     * Inner class so it can reach pageCore; the event name captured here routes the reply to the
     * requesting handler.
     */
    private inner class ImageDataResponder(private val event: String?) {
        fun sendImageResult(src: String? = null, ext: String? = null, data: String? = null) {
            // Builds a data URI from ext and the base64 text; absent arguments are interpolated as
            // they stand.
            val response = JSONObject().put("src", src).put("data", "data:image/$ext;base64,$data")
            pageCore.publishToPageWebView(event, response.toString())
        }
    }
}
