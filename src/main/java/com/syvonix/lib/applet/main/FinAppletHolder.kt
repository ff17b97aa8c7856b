package com.syvonix.lib.applet.main

/**
 * The running applet's id for code outside the container.
 */
object FinAppletHolder {
    fun currentAppId(): String? = AppletHolder.currentAppId()
}
