/*
 * Implements every applet lifecycle hook as a no-op, for places that require a lifecycle callback
 * where nothing needs to react.
 */
package com.syvonix.lib.applet.api.manager

import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback

class EmptyAppletLifecycleCallback : IAppletLifecycleCallback {
    override fun onCreate(appId: String) {
    }

    override fun onStart(appId: String) {
    }

    override fun onResume(appId: String) {
    }

    override fun onPause(appId: String) {
    }

    override fun onStop(appId: String) {
    }

    override fun onDestroy(appId: String) {
    }
}
