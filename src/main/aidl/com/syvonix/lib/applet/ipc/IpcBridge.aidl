package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.IpcCallback;

/** What the applet process asks of the main process (served by ServerApiService). */
interface IpcBridge {
    void sendMessage(String message);
    Map getActivityTransitionAnim();
    void recordPageShow(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String groupId, String apiServer, String pageId, String pagePath, long timestamp);
    void recordPageHide(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String groupId, String apiServer, String pageId, String pagePath, long timestamp);
    void recordApmMonitorEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String groupId, String apiServer, String eventType, String eventName, long timestamp, String payload);
    void recordSandboxCrashEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String groupId, String apiServer, String stackTrace, long timestamp);
    void download(String appInfo, String pack, IpcCallback callback);
    void callInMainProcess(String name, String params, IpcCallback callback);
    void navigateToApp(String appId, String startParams, String fromAppId);
    void navigateToAppWithServer(String apiServer, String appId, String startParams, String fromAppId);
    void navigateBack(String appId, String extraData, String fromAppId);
    void openApp(String appId, String info);
}
