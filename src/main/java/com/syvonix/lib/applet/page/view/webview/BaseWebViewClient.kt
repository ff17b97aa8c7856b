package com.syvonix.lib.applet.page.view.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A web view client that reports page starts, finishes, history updates and errors to its callback.
 */
open class BaseWebViewClient(private val callback: Callback) : WebViewClient() {

    interface Callback {
        fun onPageStarted(webView: WebView, url: String)
        fun onPageFinished(webView: WebView, url: String)
        fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean)
        fun onReceivedError(view: WebView?, url: String?, isForMainFrame: Boolean, error: String?)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        callback.onPageStarted(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        callback.onPageFinished(view, url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        callback.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        callback.onReceivedError(view, request?.url?.toString(), request?.isForMainFrame == true, error?.description?.toString())
    }
}
