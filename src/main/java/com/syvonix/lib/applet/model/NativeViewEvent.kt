package com.syvonix.lib.applet.model

/**
 * An event a native view sends to the page (custom_event_onNativeViewTask).
 */
data class NativeViewEvent(
    val eventName: String,
    val nativeViewId: String,
    val detail: Map<String, Any>
)
