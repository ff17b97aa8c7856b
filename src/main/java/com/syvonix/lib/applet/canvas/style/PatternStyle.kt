/*
 * A canvas pattern style that loads an image from a network URL or a local app path and tiles it
 * as a BitmapShader according to a repeat mode. The image loads asynchronously on the first fill
 * or stroke, and that call sets no shader. Once the shader is built on the main thread, the
 * pending callback applies it and invalidates the view, so a redraw picks it up. Later calls reuse
 * the cached shader at once, without invalidating. A loading flag stops a second load from
 * starting while one is in flight.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.webkit.URLUtil
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.MainHandler

internal class PatternStyle(
    canvasContext: CanvasContext,
    type: String,
    path: String,
    private val mode: String
) : StyleAction(canvasContext, type) {
    /**
     * Null until a load finishes on the main thread; once set, every fill and stroke uses it
     * directly.
     */
    private var shader: BitmapShader? = null
    private var bitmap: Bitmap? = null

    private val realPath: String
    /**
     * True from the start of a load until it fails or its shader is being built on the main
     * thread.
     */
    private var loading = false

    init {
        // Non-URL paths are resolved to a local absolute path, and the context cast throws unless
        // the context is a FinAppHomeActivity.
        realPath = if (URLUtil.isNetworkUrl(path)) {
            path
        } else {
            (canvasContext.getContext() as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(canvasContext.getContext(), path)
        }
    }

    override fun fill(context: Context, paint: CanvasPaint) {
        loadShader { shader, invalidate ->
            paint.setFillShader(shader)
            if (invalidate) {
                // Invalidation happens only after an asynchronous load, so the view repaints with
                // the shader that just arrived.
                canvasContext.invalidateView()
            }
        }
    }

    override fun stroke(context: Context, paint: CanvasPaint) {
        loadShader { shader, invalidate ->
            paint.setStrokeShader(shader)
            if (invalidate) {
                canvasContext.invalidateView()
            }
        }
    }

    override fun dispose() {

    }

    /**
     * Returns the mode string as passed in; it is checked only when the shader is built.
     */
    fun getRepeatMode() = mode

    private fun loadShader(function: (shader: Shader, invalidate: Boolean) -> Unit) {
        shader?.let {
            function.invoke(it, false)
            return
        }
        // Callbacks passed while a load is pending are dropped; only the one that started the load
        // runs when the shader arrives.
        if (loading) return
        loading = true

        FinAppTrace.d(
            "PatternStyle",
            "loadResource realPath=$realPath"
        )
        ImageLoader.get(canvasContext.getContext())
            .load(realPath, ImageLoadCallback(function))
    }

    private inner class ImageLoadCallback(
        private val function: (shader: Shader, invalidate: Boolean) -> Unit
    ) : BitmapCallback {

        override fun onLoadSuccess(r: Bitmap) {
            bitmap = Bitmap.createScaledBitmap(r, r.width, r.height, false)
            // Shader construction and the callback run on the main thread through MainHandler.
            MainHandler.get().post(ShaderSetupRunnable(bitmap!!))
        }

        override fun onLoadFailure() {
            // Clearing the flag lets a later fill or stroke retry; the pending callback is never
            // run.
            loading = false
        }

        private inner class ShaderSetupRunnable internal constructor(private val bitmap: Bitmap) : Runnable {
            override fun run() {
                loading = false
                // no-repeat clamps both axes, repeat-x repeats only horizontally, repeat-y repeats
                // only vertically, and repeat tiles both axes.
                shader = when (mode) {
                    "no-repeat" -> {
                        BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    }
                    "repeat-x" -> {
                        BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
                    }
                    "repeat-y" -> {
                        BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT)
                    }
                    "repeat" -> {
                        BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                    }
                    else -> {
                        // An unknown mode throws inside the posted runnable after loading was
                        // cleared, so shader stays null and the next fill or stroke loads again.
                        throw IllegalArgumentException("Unknown mode when create PatternStyle")
                    }
                }
                // invalidate=true tells the caller that the shader arrived late and the view needs
                // redrawing.
                function.invoke(shader!!, true)
            }

        }
    }
}
