/*
 * Turns media-store change notifications into screen-capture events: getInstance gives one shared
 * manager, startListening registers the observer, each change runs checkLatestImage, and a
 * qualifying path goes to every listener. stopListening both unregisters and empties the listener
 * set, so listeners must be added again before the next startListening.
 */
package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the shared image collection; a new image whose path or name says "screenshot", added in
 * the last 10 seconds, is reported to the listeners as a screen capture.
 */
class ScreenShotListenManager private constructor(private val context: Context) {

    interface OnCaptureListener {
        fun onCapture(picturePath: String?)
    }

    private val listeners = mutableSetOf<OnCaptureListener>()
    private var lastPath: String? = null

    /**
     * Built on a main-looper handler, so checkLatestImage and the listener calls run on the main
     * thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            checkLatestImage()
        }
    }
    private var listening = false

    fun addListener(listener: OnCaptureListener) {
        listeners.add(listener)
    }

    fun startListening() {
        if (listening) return
        listening = true
        // True also reports changes to uris below the collection, such as a single new image's
        // uri.
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    /** Stops watching and forgets the listeners. */
    fun stopListening() {
        if (listening) {
            context.contentResolver.unregisterContentObserver(observer)
            listening = false
        }
        listeners.clear()
    }

    @SuppressLint("Range")
    private fun checkLatestImage() {
        val path = try {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED),
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return
                val added = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                // DATE_ADDED is in seconds: an image added at 992 when the clock reads 1000 passes
                // (8), one added at 985 does not (15).
                if (System.currentTimeMillis() / 1000 - added > 10) return
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                    ?: cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // lastPath drops repeat notifications for the same image, which would otherwise call the
        // listeners again.
        if (path == null || !path.lowercase().contains("screenshot") || path == lastPath) {
            return
        }
        lastPath = path
        // Copied first so a listener that adds a listener or calls stopListening meanwhile doesn't
        // change the set being walked.
        listeners.toList().forEach { it.onCapture(path) }
    }

    companion object {
        @Volatile
        private var instance: ScreenShotListenManager? = null

        @JvmStatic
        fun getInstance(context: Context): ScreenShotListenManager =
            instance ?: synchronized(this) {
                instance ?: ScreenShotListenManager(context.applicationContext).also { instance = it }
            }
    }
}
