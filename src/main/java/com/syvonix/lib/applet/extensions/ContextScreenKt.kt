/*
 * Screen and window helpers on Context: display metrics, orientation, status bar height, aspect
 * ratio, toasts, activity transitions and manifest permission checks. The float-window variants
 * read the float window config from DomainCrtCache.AppletHolder on every call. When float mode is
 * on they return its configured size, and otherwise they fall back to the real display size.
 */
@file:JvmName("ContextScreenKt")

package com.syvonix.lib.applet.extensions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.DomainCrtCache

fun Context.getScreenHeight(): Int {
    return resources.displayMetrics.heightPixels
}

fun Context.getScreenOrientation(): Int {
    // If resources or configuration is null, the result is portrait rather than
    // ORIENTATION_UNDEFINED.
    return resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
}

fun Context.getScreenWidth(): Int {
    return resources.displayMetrics.widthPixels
}

/**
 * The display height is used both when no float window config exists and when one exists with
 * floatMode off.
 */
fun Context.getFloatScreenHeight(): Int {
    val finAppConfig: FinAppConfig = DomainCrtCache.AppletHolder.getFinAppConfig()
    return finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) it.height else getScreenHeight()
    } ?: getScreenHeight()
}

/**
 * Same choice as getFloatScreenHeight, but the fallback comes from the passed metrics instead of
 * this context's resources.
 */
fun Context.getFloatScreenHeightOr(displayMetrics: DisplayMetrics): Int {
    val finAppConfig: FinAppConfig = DomainCrtCache.AppletHolder.getFinAppConfig()
    return finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) it.height else displayMetrics.heightPixels
    } ?: displayMetrics.heightPixels
}

fun Context.dpToPixels(dp: Number): Int {
    return (dp.toFloat() * resources.displayMetrics.density).toInt()
}

fun Context.showToastOnUiThread(text: Int) {
    AsyncTaskUtils.runOnUiThread(this) { toast(text) }
}

fun Context.applyPendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

fun Context.showToastMessageOnUiThread(message: CharSequence) {
    AsyncTaskUtils.runOnUiThread(this) { toast(message) }
}

/**
 * Checks only the manifest's requested permissions, not whether they were granted. A package with
 * no requested permissions yields false.
 */
fun Context.isPermissionDeclared(permission: String): Boolean {
    val info = this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS)
    return info.requestedPermissions?.contains(permission) == true
}

fun Context.getFloatScreenWidth(): Int {
    val finAppConfig: FinAppConfig = DomainCrtCache.AppletHolder.getFinAppConfig()
    return finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) it.width else getScreenWidth()
    } ?: getScreenWidth()
}

fun Context.getFloatScreenWidthOr(displayMetrics: DisplayMetrics): Int {
    val finAppConfig: FinAppConfig = DomainCrtCache.AppletHolder.getFinAppConfig()
    return finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) it.width else displayMetrics.widthPixels
    } ?: displayMetrics.widthPixels
}

/**
 * The framework dimension is looked up by name. getIdentifier returns 0 when it is absent, so the
 * height is then 0.
 */
fun Context.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        return resources.getDimensionPixelSize(resourceId)
    } else 0
}

/**
 * Compares the long side to the short side of the real display size, which includes system bars.
 * For example, 2340x1080 gives 2.17 and is true, while 1920x1080 gives 1.78 and is false.
 */
fun Context.isFullScreenDevice(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        return false
    }

    val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return false
    val display = wm.defaultDisplay ?: return false

    val p = Point()
    display.getRealSize(p)

    var width = p.x.toFloat()
    var height = p.y.toFloat()

    if (width < 1 || height < 1) {
        return false
    }

    // Swapping the sides makes the ratio independent of the current rotation.
    if (width < height) {
        val tmp = width
        width = height
        height = tmp
    }

    return (width / height) >= 2.0f
}
