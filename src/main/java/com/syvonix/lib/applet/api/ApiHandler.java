package com.syvonix.lib.applet.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * An API class that also answers synchronous calls: the managers call handleEvent, which by
 * default hands the call to invokeSync.
 */
public abstract class ApiHandler extends BaseApi {

    public ApiHandler(Context context) {
        super(context);
    }

    /**
     * The answer as a JSON string, or null when the name has no synchronous form here.
     */
    public String invokeSync(String event, JSONObject param) {
        // Null here makes ApiRegistry.invokeSync answer "<event>:fail" for any name a subclass
        // does not handle.
        return null;
    }

    public String handleEvent(String event, JSONObject param) {
        // The registry calls this, not invokeSync, so overriding it changes every synchronous
        // answer.
        return invokeSync(event, param);
    }

    public JSONObject getSuccessRes(String event) {
        return CallbackHandlerKt.apiOk(event);
    }

    public String getFailureRes(String event, String message) {
        return CallbackHandlerKt.apiFailString(event, message);
    }

    protected JSONObject success(String event) {
        return getSuccessRes(event);
    }

    protected String error(String event, String message) {
        return getFailureRes(event, message);
    }
}
