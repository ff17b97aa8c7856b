package com.syvonix.lib.applet.model

/**
 * Params of invokeNativeViewTask: the task's name and data for the view of nativeViewId.
 */
data class InvokeNativeViewTaskParams(
    val nativeViewId: String,
    val eventName: String?,
    val data: Map<String, Any>?
)
