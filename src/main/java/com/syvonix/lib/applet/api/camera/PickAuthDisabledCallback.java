/*
 * Kotlin no-argument function that, when run, reports the blocked storage permission for the album
 * pick through CallbackHandlerKt.disableAuthorized and returns null.
 */
package com.syvonix.lib.applet.api.camera;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class PickAuthDisabledCallback implements Function0<Unit> {

    final VideoSourceListener listener;

    PickAuthDisabledCallback(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        CallbackHandlerKt.disableAuthorized(listener.callback, listener.event);
        return null;
    }
}
