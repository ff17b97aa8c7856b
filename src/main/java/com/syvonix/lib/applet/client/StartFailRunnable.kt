package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.ipc.AppletIpcClient

/**
 * Posted after the placeholder container of a failed start has been started: hands it the
 * failure message to show.
 */
internal class StartFailRunnable(private val appId: String, private val message: String) : Runnable {

    override fun run() {
        // Only the message is sent; the container must already be running to receive it.
        AppletIpcClient.notifyStartFailed(appId, message)
    }
}
