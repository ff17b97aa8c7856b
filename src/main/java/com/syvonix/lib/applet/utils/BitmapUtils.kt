package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import java.io.File

object BitmapUtils {

    @JvmStatic
    fun bitmapToDrawable(context: Context, bitmap: Bitmap?): Drawable? =
        bitmap?.let { BitmapDrawable(context.resources, it) }

    @JvmStatic
    fun decodeFile(file: File, options: BitmapFactory.Options?): Bitmap? = try {
        BitmapFactory.decodeFile(file.absolutePath, options)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * The web view as it is shown; with [top] the page from its top instead of from where it is
     * scrolled to. Null when the view has no size yet.
     */
    @JvmStatic
    fun captureWebView(activity: Activity, webView: View?, top: Boolean): Bitmap? {
        // A null webView falls back to the window's whole decor view.
        val view = webView ?: activity.window?.decorView ?: return null
        // Bitmap.createBitmap throws for a zero width or height, hence the early null.
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        // 4 bytes per pixel: a 1080x1920 view takes 8,294,400 bytes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (top) {
            canvas.translate(0f, view.scrollY.toFloat())
        }
        view.draw(canvas)
        return bitmap
    }
}
