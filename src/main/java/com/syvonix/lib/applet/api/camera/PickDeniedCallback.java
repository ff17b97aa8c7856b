/*
 * Kotlin one-argument function that, when run, forwards the refused permission names for the album
 * pick to CallbackHandlerKt.unauthorized with the listener's callback and event.
 */
package com.syvonix.lib.applet.api.camera;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PickDeniedCallback implements Function1<String[], Unit> {

    final VideoSourceListener listener;

    PickDeniedCallback(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(String[] permissions) {
        CallbackHandlerKt.unauthorized(listener.callback, listener.event, permissions);
        return null;
    }

}
