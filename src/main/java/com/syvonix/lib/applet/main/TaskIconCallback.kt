/*
 * Bitmap-load callback for an activity's task icon. On success it posts a runnable to the
 * activity's UI thread, and that runnable sets the task description from the stored label and the
 * loaded bitmap. A failed load does nothing.
 */
package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback

/**
 * 小程序icon加载回调
 */
class TaskIconCallback internal constructor(
    private val activity: FinAppBaseActivity,
    private val label: String
) : BitmapCallback {

    override fun onLoadSuccess(r: Bitmap) {
        activity.runOnUiThread(TaskDescriptionRunnable(r))
    }

    override fun onLoadFailure() = Unit

    internal inner class TaskDescriptionRunnable(
        private val icon: Bitmap
    ) : Runnable {
        @Suppress("DEPRECATION")
        override fun run() {
            activity.setTaskDescription(ActivityManager.TaskDescription(label, icon))
        }
    }
}
