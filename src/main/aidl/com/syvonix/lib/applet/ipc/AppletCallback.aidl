package com.syvonix.lib.applet.ipc;

/** A result sent back across the applet/main process boundary. */
interface AppletCallback {
    void onSuccess(String result);
    void onError(int code, String message);
}
