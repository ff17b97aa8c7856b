package com.syvonix.lib.applet.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.IApi;

/**
 * Base of the built-in API classes; the managers create them with the container activity.
 */
public abstract class BaseApi implements IApi {

    /**
     * Posts results to the main thread.
     */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    /**
     * The managers pass the container activity, so each API holds it for as long as the API lives.
     */
    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
