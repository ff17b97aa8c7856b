package com.syvonix.lib.applet.model

/**
 * An event for the service that a page holds back until the service is ready.
 */
data class WebViewEvent(val name: String, val params: String, val viewId: Int)
