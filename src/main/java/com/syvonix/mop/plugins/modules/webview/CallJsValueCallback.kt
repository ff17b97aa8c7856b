/*
 * Logs each JavaScript result under the FinAppletWebView tag, then passes it on to the wrapped
 * callback when there is one.
 */
package com.syvonix.mop.plugins.modules.webview

import android.util.Log
import android.webkit.ValueCallback

class CallJsValueCallback(
    private val callback: ValueCallback<String>?
): ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.d("FinAppletWebView", "callJS : $value")
        callback?.onReceiveValue(value)
    }
}
