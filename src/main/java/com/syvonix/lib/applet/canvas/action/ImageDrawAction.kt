/*
 * Draws a bitmap onto a canvas, loading it from a network URL or a local app file. Construction
 * resolves the path from the first JSON element. load then reads the 3, 5 or 9 argument form into
 * source and destination geometry and fetches the bitmap through ImageLoader. It stores the bitmap
 * and rectangles, then posts the caller's callback to the main thread. draw paints only between a
 * successful load and release, and subclasses do the actual painting in drawBitmap with the
 * computed rectangles.
 */
package com.syvonix.lib.applet.canvas.action

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.nanOrDefault
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONArray

internal abstract class ImageDrawAction(context: Context, private val data: JSONArray) : BaseDrawAction<Bitmap>() {
    private val path: String

    init {
        // Network URLs are kept as they are; anything else becomes a local absolute path, and the
        // context cast throws ClassCastException unless the context is a FinAppHomeActivity.
        path = (data.optString(0) ?: "")
            .let {
                if (URLUtil.isNetworkUrl(it)) {
                    it
                } else {
                    (context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(context, it)
                }
            }
    }

    private var sx = 0f
    private var sy = 0f

    private var dx = 0f
    private var dy = 0f

    /**
     * A size of -1 means "use the bitmap's own width or height" when the rectangles are built in
     * onLoadSuccess.
     */
    private var sWidth = -1f
    private var sHeight = -1f
    private var dWidth = -1f
    private var dHeight = -1f

    private val srcRect = Rect()
    private val dstRectF = RectF()

    /**
     * Set only by a successful load; it is null before that and after release.
     */
    private var bitmap: Bitmap? = null

    /**
     * Recycles the bitmap unless it is already recycled, and drops the reference so later draw
     * calls paint nothing.
     */
    override fun release() {
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            bitmap = null
        }
    }

    /**
     * Must succeed before draw has anything to paint. With any argument count other than 3, 5 or 9
     * the defaults stay: the full bitmap is drawn at its own size at 0,0.
     */
    fun load(context: Context, onResult: (Bitmap) -> Unit) {
        val dataSize = data.length()
        when {
            // path, dx, dy
            dataSize == 3 -> {
                // Positions are taken as given and get no NaN fallback, unlike the sizes.
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
            }
            // path, dx, dy, dWidth, dHeight
            dataSize == 5 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
                // Missing or NaN sizes fall back to -1 through optDouble's default and
                // nanOrDefault.
                dWidth = data.optDouble(3, -1.0).nanOrDefault(-1.0).toFloat()
                dHeight = data.optDouble(4, -1.0).nanOrDefault(-1.0).toFloat()
                FinAppTrace.d(
                    "ImageDrawAction",
                    "onCreate(${data.length()} dx=$dx, dy=$dy, dWidth=$dWidth, dHeight=$dHeight)"
                )
            }
            // path, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight
            dataSize == 9 -> {
                // Nine-argument form: a source crop (sx, sy, sWidth, sHeight) followed by the
                // destination rectangle; the crop origin defaults to 0.
                sx = data.optDouble(1, 0.0).nanOrDefault(0.0).toFloat()
                sy = data.optDouble(2, 0.0).nanOrDefault(0.0).toFloat()
                sWidth = data.optDouble(3, -1.0).nanOrDefault(-1.0).toFloat()
                sHeight = data.optDouble(4, -1.0).nanOrDefault(-1.0).toFloat()
                dx = data.optDouble(5).toFloat()
                dy = data.optDouble(6).toFloat()
                dWidth = data.optDouble(7, -1.0).nanOrDefault(-1.0).toFloat()
                dHeight = data.optDouble(8, -1.0).nanOrDefault(-1.0).toFloat()
            }
        }

        // The bitmap and both rectangles are set inside the callback itself; only onResult is
        // posted to the main thread through MainHandler.
        ImageLoader.get(context)
            .load(path, object : BitmapCallback {
                override fun onLoadSuccess(r: Bitmap) {
                    bitmap = r
                    val left = sx.toInt()
                    val top = sy.toInt()
                    // A non-positive source size crops to the bitmap's edge. For example, a 200 px
                    // wide bitmap with sx=50 and sWidth=-1 gives left 50 and right
                    // 50+(200-50)=200.
                    val right = left + (if (sWidth <= 0) r.width - left else sWidth.toInt())
                    val bottom = top + if (sHeight <= 0) r.height - top else sHeight.toInt()
                    srcRect.set(left, top, right, bottom)
                    val dstLeft = dx
                    val dstTop = dy
                    // The fallback here is the full bitmap size, not the cropped size. With dx=10,
                    // dWidth=-1 and a 200 px bitmap, dstRight is 210 even when the source crop is
                    // narrower, so the crop is stretched to fill it.
                    val dstRight = dstLeft + if (dWidth <= 0) r.width.toFloat() else dWidth
                    val dstBottom = dstTop + if (dHeight <= 0) r.height.toFloat() else dHeight
                    dstRectF.set(dstLeft, dstTop, dstRight, dstBottom)
                    FinAppTrace.d("ImageDrawAction", "ImageDrawStep.execute srcRect=$srcRect dstRectF=$dstRectF")
                    MainHandler.get().post(object : Runnable {
                        override fun run() {
                            onResult.invoke(r)
                        }
                    })
                }

                // Failure leaves bitmap null, so draw paints nothing and onResult is never called.
                override fun onLoadFailure() {
                }
            })
    }

    /**
     * Image drawing changes nothing on the paint before or after the draw.
     */
    override fun prepare(paint: CanvasPaint) {

    }

    /**
     * Skips drawing when no load has succeeded yet or the bitmap has been recycled.
     */
    override fun draw(canvas: Canvas, paint: CanvasPaint) {
        bitmap?.let {
            if (!it.isRecycled) {
                drawBitmap(canvas, it, srcRect, dstRectF, paint)
            }
        }
    }

    override fun finish(paint: CanvasPaint) {

    }

    /**
     * Subclasses paint the bitmap using the precomputed rectangles and the paint passed through
     * from draw.
     */
    abstract fun drawBitmap(canvas: Canvas, bitmap: Bitmap, srcRect: Rect, dstRectF: RectF, paint: CanvasPaint)
}
