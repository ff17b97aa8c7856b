package com.syvonix.lib.applet.ipc;

/** The result of a main-process call made by the applet process. */
interface IpcCallback {
    void onSuccess(String result);
    void onError(int code, String error);
    void onCancel();
}
