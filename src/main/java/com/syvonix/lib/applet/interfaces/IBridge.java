package com.syvonix.lib.applet.interfaces;

/**
 * The JS bridge of a web view: the service and the pages call in through these methods.
 */
public interface IBridge {

    /**
     * A call that answers at once (the "...Sync" APIs).
     */
    String invoke(String event, String params);

    /**
     * The callbackId is the one that callback(callbackId, result) names when the answer is ready.
     */
    void invoke(String event, String params, String callbackId);

    void publish(String event, String params, String viewIds);

    void callback(String callbackId, String result);

    /**
     * The web variants play the same roles for web-view pages.
     */
    void webInvoke(String event, String params, String callbackId);

    void webPublish(String event, String params, String viewIds);

    void webCallback(String callbackId, String result);
}
