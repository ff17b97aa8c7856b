/*
 * Carries the id of the native view a page asks to hide.
 */
package com.syvonix.lib.applet.model

data class HideNativeViewParams(val nativeViewId: String)
