package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * An API the applet's JS calls by name: apis() lists the names, invoke serves them.
 */
public interface IApi {

    /**
     * Each name listed here reaches invoke as its event.
     */
    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    default void onCreate() {
    }

    default void onNewIntent(Intent intent) {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }

    /**
     * Receives the result of a startActivityForResult made through the given callback; the default
     * ignores it.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
