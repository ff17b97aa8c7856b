package com.syvonix.lib.applet.service

/**
 * The applet's JS service as the pages see it (ServiceView is it).
 */
interface AppService {
    /** True once the service has sent serviceReady. */
    fun isReady(): Boolean

    /** Lets the service start once the start page's packages are ready. */
    fun release()
}
