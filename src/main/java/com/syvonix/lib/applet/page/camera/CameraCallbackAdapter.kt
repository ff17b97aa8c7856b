/*
 * Forwards each camera callback to the native view's event channel as a named event. It passes the
 * callback's parameter map along, or an empty map when the callback has none.
 */
package com.syvonix.lib.applet.page.camera

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView

class CameraCallbackAdapter(
        private val channel: INativeView.EventChannel
) : ICamera.Callback {
    override fun onError() {
        channel.send("camera_error", emptyMap())

    }

    override fun onInitDone(params: Map<String, Any>) {
        channel.send("camera_initdone", params)
    }

    override fun onScanCode(params: Map<String, Any>) {
        channel.send("camera_scancode", params)
    }

    override fun onStop() {
        channel.send("camera_stop", emptyMap())
    }
}
