package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * The one handler of the main looper.
 */
object MainHandler {

    /**
     * JvmField lets Java read MainHandler.handler as a plain static field.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun get(): Handler = handler

    @JvmStatic
    fun getHandler(): Handler = handler
}
