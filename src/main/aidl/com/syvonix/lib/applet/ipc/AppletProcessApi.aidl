package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AppletCallback;
import com.syvonix.lib.applet.ipc.AppletProcess;
import com.syvonix.lib.applet.ipc.PictureCallback;

/** What the main process asks of an applet activity (served by FinAppBaseActivity.MainProcessApiStub). */
interface AppletProcessApi {
    void requestSyncApp();
    void downloadAppletFailure(in AppletProcess finAppProcess, boolean retry);
    void getAppletInfoSuccess(in AppletProcess finAppProcess, String appInfo, boolean forced, boolean isCached);
    void getAppletInfoFailure(in AppletProcess finAppProcess, boolean forced, String title, String message);
    void receiveValue(in AppletProcess finAppProcess, AppletCallback callback);
    void requestCapturePicture(in AppletProcess finAppProcess, PictureCallback callback);
    void syncDomainCrts(String organId, in List domainCrts);
    int getPid();
    void navigateBack(in AppletProcess finAppProcess, String targetAppId);
    void serviceSubscribe(in AppletProcess finAppProcess, String eventName, String params, int callbackId, AppletCallback callback);
    void mainProcessCall(in AppletProcess finAppProcess, String name, String params, AppletCallback callback);
    void webSubscribe(in AppletProcess finAppProcess, String eventName, String params, int callbackId, AppletCallback callback);
    void requestMoveTaskToBack(in AppletProcess finAppProcess);
    void subpackagesLoad(in AppletProcess finAppProcess, String appInfo);
    void downloadAppletSuccess(in AppletProcess finAppProcess, String appInfo, boolean retry);
}
