package com.syvonix.lib.applet.ipc.callback

import com.syvonix.lib.applet.ipc.IpcCallback

/**
 * The result of a call to the main process. An error goes to onFailure unless onError is
 * overridden.
 */
abstract class AppletIpcCallback : IpcCallback.Stub() {

    abstract override fun onSuccess(result: String?)

    /**
     * Routes errors to onFailure, whose default does nothing, so subclasses override only what
     * they need.
     */
    override fun onError(code: Int, error: String?) {
        onFailure(code, error)
    }

    open fun onFailure(errorCode: Int, message: String?) {
    }

    abstract override fun onCancel()
}
