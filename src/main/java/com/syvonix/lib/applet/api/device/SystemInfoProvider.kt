/*
 * Gathers device and window facts into a single JSON object, turning pixel sizes into dp by
 * dividing by the display density and truncating. Any exception while building the object gives
 * null, never a partial object.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.extensions.getScreenHeight
import com.syvonix.lib.applet.extensions.getScreenWidth
import com.syvonix.lib.applet.extensions.getStatusBarHeight
import org.json.JSONObject
import java.util.Locale

/**
 * The device and window facts getSystemInfo reports; sizes in dp, as the applet's pages lay out.
 */
internal class SystemInfoProvider(private val context: Context) {

    fun info(): JSONObject? {
        return try {
            val density = context.resources.displayMetrics.density
            val window = (context as? Activity)?.window?.decorView
            // The decor view's size is 0 before layout and absent when the context is not an
            // Activity; in both cases the screen size is used instead. For example, density 2.75
            // and a 1080 px window give 392 dp.
            val windowWidth = window?.width?.takeIf { it > 0 } ?: context.getScreenWidth()
            val windowHeight = window?.height?.takeIf { it > 0 } ?: context.getScreenHeight()
            // A failing package lookup leaves version empty rather than failing the whole answer.
            val appVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            // fontSizeSetting scales a base of 16 by the font scale, so a scale of 1.15 gives 18.
            JSONObject()
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("pixelRatio", density.toDouble())
                .put("screenWidth", (context.getScreenWidth() / density).toInt())
                .put("screenHeight", (context.getScreenHeight() / density).toInt())
                .put("windowWidth", (windowWidth / density).toInt())
                .put("windowHeight", (windowHeight / density).toInt())
                .put("statusBarHeight", (context.getStatusBarHeight() / density).toInt())
                .put("language", Locale.getDefault().toString())
                .put("version", appVersion ?: "")
                .put("system", "Android ${Build.VERSION.RELEASE}")
                .put("platform", "android")
                .put("fontSizeSetting", (context.resources.configuration.fontScale * 16).toInt())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
