package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import java.io.File

/**
 * Result of ImageLoader.load: the loaded value, or a failure.
 */
interface ImageLoaderCallback<R> {
    fun onLoadSuccess(r: R)

    /**
     * Carries no reason, so every kind of failure looks the same to the caller.
     */
    fun onLoadFailure()
}

/** Receives the loaded image as a file (cached download, decoded base64 or the local file). */
interface FileCallback : ImageLoaderCallback<File>

/** Receives the loaded image decoded as a bitmap. */
interface BitmapCallback : ImageLoaderCallback<Bitmap>

/** Receives the loaded image as a drawable. */
interface DrawableCallback : ImageLoaderCallback<Drawable>
