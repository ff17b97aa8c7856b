package com.syvonix.lib.applet.sdk.model

/** A keyword search for applets on one store server. */
data class SearchAppletRequest(val apiServer: String, val text: String)
