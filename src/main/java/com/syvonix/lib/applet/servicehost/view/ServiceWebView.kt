package com.syvonix.lib.applet.servicehost.view

import android.content.Context
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * The web view that runs the applet's JS service (service.html); it is never shown.
 */
class ServiceWebView(context: Context) : FinWebView(context)
