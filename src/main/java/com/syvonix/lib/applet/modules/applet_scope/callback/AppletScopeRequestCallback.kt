package com.syvonix.lib.applet.modules.applet_scope.callback

/**
 * The user's answer to an applet scope request.
 */
interface AppletScopeRequestCallback {
    /**
     * isAllow is true only when every scope of the request is allowed.
     */
    fun allow(isAllow: Boolean)
}
