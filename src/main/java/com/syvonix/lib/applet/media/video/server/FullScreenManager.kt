/*
 * Moves a registered player view out of its parent into the activity's decor view to show it full
 * screen, and puts it back. Views are kept in a map under "index/playerId"; enterFullScreen
 * records the view's parent, child index and layout params, plus the activity's orientation and
 * system UI flags, in a Placement that exitFullScreen uses to restore all of them. Only one view
 * can be full screen at a time. isFloating asks VideoServer whether the player was sent to the
 * background.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Shows a page's video player over the whole activity and puts it back. The player views tell it
 * which player they show (attach); a player in the background counts as floating.
 */
class FullScreenManager private constructor() {

    private class Placement(
        val view: View,
        val parent: ViewGroup,
        val indexInParent: Int,
        val params: ViewGroup.LayoutParams?,
        val orientation: Int,
        val systemUiVisibility: Int
    )

    private val views = HashMap<String, View>()
    private var fullScreen: Placement? = null

    /**
     * The index is part of the key because players on different pages may share an id; index 2 and
     * id "v1" give "2/v1".
     */
    private fun key(index: Int, playerId: String) = "$index/$playerId"

    fun register(index: Int, playerId: String, view: View) {
        views[key(index, playerId)] = view
    }

    fun unregister(index: Int, playerId: String, view: View) {
        // The two-argument remove drops the entry only while it still maps to this view, so a view
        // detaching late leaves a newer view under the same key registered.
        views.remove(key(index, playerId), view)
    }

    /**
     * direction: 0 portrait, 90 landscape, -90 reverse landscape, -1 (none given) landscape that
     * follows the sensor.
     */
    @Suppress("DEPRECATION")
    fun enterFullScreen(activity: Activity, index: Int, playerId: String, direction: Int) {
        // Nothing changes while another view is full screen, when the key is unknown, or when the
        // view has no ViewGroup parent.
        if (fullScreen != null) return
        val view = views[key(index, playerId)] ?: return
        val parent = view.parent as? ViewGroup ?: return
        val decor = activity.window.decorView as ViewGroup
        fullScreen = Placement(
            view, parent, parent.indexOfChild(view), view.layoutParams,
            activity.requestedOrientation, decor.systemUiVisibility
        )
        parent.removeView(view)
        decor.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        activity.requestedOrientation = when (direction) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    @Suppress("DEPRECATION")
    fun exitFullScreen(activity: Activity) {
        val placement = fullScreen ?: return
        fullScreen = null
        val decor = activity.window.decorView as ViewGroup
        decor.removeView(placement.view)
        decor.systemUiVisibility = placement.systemUiVisibility
        // The parent may have lost children meanwhile; capping at childCount keeps the index in
        // range, so a saved index 4 with 3 children left becomes 3, the end.
        val index = placement.indexInParent.coerceAtMost(placement.parent.childCount)
        if (placement.params != null) {
            placement.parent.addView(placement.view, index, placement.params)
        } else {
            placement.parent.addView(placement.view, index)
        }
        activity.requestedOrientation = placement.orientation
    }

    fun isFloating(index: Int, playerId: String): Boolean =
        VideoServer.findPlayer(index, playerId)?.isBackground() ?: false

    companion object {
        val instance = FullScreenManager()
    }
}
