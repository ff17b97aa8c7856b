package com.syvonix.lib.applet.page.view.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.WebResourceInterceptor

/**
 * The pages' web view client: the applet's own files (finfile://) are served from its folders.
 */
class FinWebViewClient(
    private val appConfig: AppConfig,
    callback: Callback
) : BaseWebViewClient(callback) {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return WebResourceInterceptor.intercept(view.context, appConfig, request.url.toString())
            ?: super.shouldInterceptRequest(view, request)
    }
}
