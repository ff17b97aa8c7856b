/*
 * Pairs an HTTP request with the callback waiting for its result, under a key shared by duplicate
 * requests.
 */
package com.syvonix.lib.applet.request.cache

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request

class FinRequest<T>(val key: String, val request: Request, val callback: FinCallback<T>) {
    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }

}
