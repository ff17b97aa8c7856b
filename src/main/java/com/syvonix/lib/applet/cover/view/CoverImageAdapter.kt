/*
 * Loads the image named in a cover's params and shows it in a GifImageView that fills the cover.
 * applyCoverParams resolves the URL to a remote address or a local file path and hands it to
 * ImageLoader. The callback reads the file, chooses the animated or static path from its bytes,
 * and updates the view on the UI thread. Each outcome reports the image's pixel size back through
 * coverImage.setSize, with 0 by 0 when loading fails or no bitmap is decoded.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.extensions.runOnUiThread
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.main.DomainCrtCache.AppletHolder
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.BitmapUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.RemoteFileUtils
import java.io.File

/**
 * Shows a static image or an animated GIF inside a cover image.
 */
class CoverImageAdapter(context: Context, private val coverImage: CoverImage) : BaseCoverAdapter(context, coverImage, coverImage) {

    /**
     * FIT_XY stretches each frame or bitmap to the full view, ignoring the image's aspect ratio.
     */
    private val imageView: GifImageView by lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    /**
     * Looked up only when a local path first needs resolving.
     */
    private val appConfig: AppConfig by lazy {
        AppletHolder.appConfig()
    }

    override fun addContentView(contentView: FrameLayout) {
        contentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun setLayoutSize(width: Int, height: Int) {
        imageView.layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        cover.coverParams.url?.let { url ->
            val filepath = if (URLUtil.isNetworkUrl(url) || RemoteFileUtils.isRemoteFile(url)) {
                url
            } else {
                appConfig.getLocalFileAbsolutePath(context, url)
            }
            ImageLoader.get(context).load(filepath, object : FileCallback {
                override fun onLoadSuccess(file: File) {
                    FinAppTrace.d("CoverImageAdapter", "onLoadSuccess $filepath")
                    // The whole file is read once so the GIF check and the GIF view both use the
                    // same bytes.
                    val bytes = FileUtil.readBytes(file)
                    if (FileUtil.isGif(bytes)) {
                        context.runOnUiThread {
                            setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            // Clears any static bitmap from an earlier load before the GIF frames
                            // take over.
                            imageView.setImageBitmap(null)
                            imageView.setBytes(bytes)
                            imageView.startAnimation()
                            coverImage.setSize(imageView.gifWidth, imageView.gifHeight)
                        }
                    } else {
                        // Decoding runs on the callback's thread before switching to the UI
                        // thread, so only the view updates run there.
                        val bitmap = BitmapUtils.decodeFile(file, null)
                        context.runOnUiThread {
                            setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            // Stops a GIF left running from an earlier load, which would otherwise
                            // keep drawing frames over this bitmap.
                            imageView.stopAnimation()
                            imageView.setImageBitmap(bitmap)
                            coverImage.setSize(bitmap?.width.nullToZero(), bitmap?.height.nullToZero())
                        }
                    }
                }

                override fun onLoadFailure() {
                    FinAppTrace.d("CoverImageAdapter", "onLoadFailure $filepath")
                    context.runOnUiThread {
                        // On failure the view collapses to 0 by 0 and the cover is told its size
                        // is zero.
                        setLayoutSize(0, 0)
                        imageView.setImageBitmap(null)
                        imageView.stopAnimation()
                        coverImage.setSize(0, 0)
                    }
                }
            })
        }
    }

}
