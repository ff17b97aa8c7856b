package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.ipc.IpcBridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * What the API classes need of the running applet.
 */
public interface ApiListener {

    /**
     * In the container this and getFileStore return the same AppConfig, the activity's mAppConfig.
     */
    AppConfig getAppConfig();

    FinAppInfo getAppInfo();

    /**
     * The applet's file locations (finfile:// and user data paths).
     */
    AppConfig getFileStore();

    /**
     * Runs the action with the main process's service.
     */
    void withService(String name, Function1<IpcBridge, Unit> action);
}
