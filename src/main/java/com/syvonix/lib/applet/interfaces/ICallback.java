package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * The answer of one API call: onSuccess/onFail/onCancel go back to the JS that made the call.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    /**
     * The overloads without an argument report no result data.
     */
    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void onCancel(JSONObject result);

    /**
     * Starts an activity on behalf of the API that holds this callback.
     */
    void startActivity(Intent intent);

    /**
     * The result comes back to the API's onActivityResult with this callback.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
