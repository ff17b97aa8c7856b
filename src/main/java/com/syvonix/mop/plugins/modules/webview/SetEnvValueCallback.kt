/*
 * Logs the result of the environment script that injectJsIntoWindow runs, and does nothing else.
 */
package com.syvonix.mop.plugins.modules.webview

import android.util.Log
import android.webkit.ValueCallback

object SetEnvValueCallback: ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.d("FinAppletWebView", "setEnv : $value")
    }
}
