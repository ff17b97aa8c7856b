package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.extensions.withHtmlSuffix
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.rest.model.Package

/**
 * What the pages read of the running applet: its info and start params, its subpackages and the
 * page web views.
 */
object FinAppDataSource {

    /**
     * Throws when no applet activity is alive.
     */
    @JvmStatic
    fun getFinAppInfo(): FinAppInfo = AppletHolder.appInfo

    @JvmStatic
    fun getStartParams(): FinAppInfo.StartParams? = AppletHolder.appInfo.startParams

    @JvmStatic
    fun getSubpackageManager(): SubpackageManager = SubpackageManager

    @JvmStatic
    fun getWebViewPool(): WebViewPool = WebViewPool

    /** The pages' view of subpackage.PackageManager. */
    object SubpackageManager {

        /** The applet comes in subpackages: pages load their packages and get their html injected. */
        fun isSubpackageEnabled(): Boolean = AppletHolder.isSubpackageMode()

        /** Fetches (downloading or unzipping as needed) the packages the page needs. */
        fun loadPackage(path: String, callback: FinCallback<List<Package>>) {
            // Throws when no applet activity is alive; the result comes back through callback.
            AppletHolder.packageManager.getPackages(path, callback)
        }

        /** A new page starts the pre-download of the subpackages its preloadRule names. */
        fun onPageCreated(path: String) {
            // Outside subpackage mode there is nothing to pre-download.
            if (isSubpackageEnabled()) {
                AppletHolder.packageManager.checkPreDownloadSubpackages(path.withHtmlSuffix())
            }
        }
    }

    /** Gives each page container its page web view, with the page frame loaded in subpackage mode. */
    object WebViewPool {

        /**
         * Builds a new web view on each call, on the running activity; throws when none is alive.
         */
        fun obtainPageWebView(): PageWebView {
            val activity = AppletHolder.activity
            val webView = PageWebView(activity)
            // Outside subpackage mode the caller gets the web view without the page frame.
            if (SubpackageManager.isSubpackageEnabled()) {
                webView.loadPageFrame(activity.mAppConfig)
            }
            return webView
        }
    }
}
