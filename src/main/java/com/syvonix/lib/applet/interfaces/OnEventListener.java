package com.syvonix.lib.applet.interfaces;

import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;

/**
 * What the service and the pages report to the container.
 */
public interface OnEventListener {

    void onServiceLoading();

    void onServiceStart();

    void onServiceReady();

    void onLaunchCalled();

    void onApplyUpdate();

    /**
     * Reports the page path whose package could not be fetched, together with that package.
     */
    void onGetPackageFailed(String path, Package pack);

    /**
     * Page events (navigateTo, showToast, setNavigationBarTitle, ...) with their params as JSON.
     */
    void onPageEvent(String event, String params, ICallback callback);

    /**
     * viewIds lists the pages the event is for; the service variant names a single view.
     */
    void notifyPageSubscribeHandler(String event, String params, int[] viewIds);

    void notifyWebSubscribeHandler(String event, String params, int[] viewIds);

    void notifyServiceSubscribeHandler(String event, String params, int viewId);

    /**
     * Hands over the packages whose JS the service should load.
     */
    void notifyServiceLoadPackageJs(List<Package> packages);
}
