/*
 * Activity extensions that set up the status bar: transparent or coloured, shown or hidden,
 * fullscreen, and laid out into display cutouts. On Lollipop and later, the window draws the bar
 * background and its colour is set directly. On KitKat, the translucent flag is used and a view
 * with AppletIds.statusBarId, sized by getStatusBarHeight(), is put into the decor view to act as
 * the coloured bar. After that, setRootView makes content children fit system windows so they are
 * not drawn under the bar. ColorUtils.isDarkStyle(style) picks the system UI flags.
 */
@file:JvmName("StatusBarUtilsKt")

package com.syvonix.lib.applet.extensions

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.syvonix.lib.applet.AppletIds
import com.syvonix.lib.applet.utils.ColorUtils

fun Activity.setStatusBarTransparent(style: Int) {
    //设置全屏显示
    val window = this.window ?: return
    val decorView = window.decorView
    // The translucent flags are cleared because they take priority over statusBarColor, and
    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE
        //设置状态栏文字颜色及图标
        if (ColorUtils.isDarkStyle(style)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        } else {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    } else {
        // Below Lollipop no colour can be set, so the bar is only made translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

/**
 * alpha goes with color into ColorUtils.statusBarColor on both paths, and setStatusBarColor passes
 * 0.
 */
private fun applyStatusBarStyle(
    activity: Activity,
    style: Int,
    color: Int,
    alpha: Int
) {
    val window = activity.window ?: return
    val decorView = window.decorView as ViewGroup
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ColorUtils.statusBarColor(color, alpha)
        // 设置状态栏文字颜色及图标
        if (ColorUtils.isDarkStyle(style)) {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // An existing bar view is reused, so repeated calls don't stack several bars, and a hidden
        // one is shown again.
        var statusBarView = decorView.findViewById<View>(AppletIds.statusBarId)
        statusBarView?.let {
            if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
            }
            it.setBackgroundColor(ColorUtils.statusBarColor(color, alpha))
        } ?: run {
            decorView.addView(activity.createStatusBarView(color, alpha))
        }
        // Without this, content would lie under the translucent bar and the inserted view.
        activity.setRootView()
    }
}

/**
 * Builds the substitute bar with full width and the status bar height; it is tagged with
 * AppletIds.statusBarId so that applyStatusBarStyle can find and reuse it.
 */
fun Activity.createStatusBarView(color: Int, alpha: Int): View? {
    val statusBarView = View(this)
    val params = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        getStatusBarHeight()
    )
    statusBarView.layoutParams = params
    // 状态栏背景色
    statusBarView.setBackgroundColor(ColorUtils.statusBarColor(color, alpha))
    statusBarView.id = AppletIds.statusBarId
    return statusBarView
}

/**
 * Requests SHORT_EDGES cutout mode, which exists only from API 28; it does nothing on older
 * versions or when the window or its attributes are null.
 */
fun Activity.enableDisplayCutout() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val window = this.window ?: return
        val params = window.attributes ?: return
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

/**
 * Replaces the whole systemUiVisibility value, so flags set earlier, such as layout fullscreen or
 * the light status bar, are cleared too.
 */
fun Activity.showStatusBar() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

/**
 * Also overwrites every other systemUiVisibility flag with FULLSCREEN alone.
 */
fun Activity.hideStatusBar() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

fun Activity.setStatusBarColor(style: Int, color: Int) {
    applyStatusBarStyle(this, style, color, 0)
}

/**
 * Applies only to direct ViewGroup children of the content frame; plain child views and deeper
 * levels are left unchanged.
 */
fun Activity.setRootView() {
    val contentLayout: ViewGroup? = findViewById(android.R.id.content) // get the root viewGroup
    contentLayout?.let { contentView ->
        val childCount: Int = contentView.childCount
        if (childCount < 1) {
            return
        } else {
            for (i in 0 until childCount) {
                val child = contentView.getChildAt(i)
                if (child is ViewGroup) {
                    // no space between root viewGroup and the systemWindow
                    child.fitsSystemWindows = true
                    // can crop view by system window
                    child.clipToPadding = true
                }
            }
        }
    }
}

fun Activity.switchToFullScreen() {
    // The window flag hides the status bar independently of systemUiVisibility.
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
