package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.servicehost.ServiceView
import org.json.JSONObject

object ThemeUtils {

    /** "dark" or "light", as the context's configuration has it. */
    @JvmStatic
    fun getThemeMode(context: Context): String = themeOf(context.resources.configuration)

    /** "dark" or "light", as the system's configuration has it. */
    @JvmStatic
    fun getSystemTheme(context: Context): String = themeOf(Resources.getSystem().configuration)

    /** Tells the service the current theme ("onThemeChange") when the applet adapts to dark mode. */
    @JvmStatic
    internal fun applyTheme(context: Context, serviceView: ServiceView, appConfig: AppConfig) {
        // Applets without darkMode are never told of the theme.
        if (!appConfig.darkMode) {
            return
        }
        serviceView.subscribeHandler("onThemeChange", JSONObject().put("theme", getThemeMode(context)).toString())
    }

    /**
     * Only the night bits of uiMode are compared; "no" or "undefined" counts as light.
     */
    private fun themeOf(configuration: Configuration): String =
        if (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
}
