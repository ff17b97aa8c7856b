/*
 * Runs an Android HandlerThread whose looper receives items and a stop request as messages, so
 * subclasses handle onStart, onData and onStop on that one thread. launch starts the thread and
 * runs onStart once the looper is prepared. enqueue and requestStop do nothing until then.
 */
package com.syvonix.lib.applet.media.encoder

import android.os.Handler
import android.os.HandlerThread
import android.os.Message

abstract class MessageThread<T>(name: String) : HandlerThread(name) {

    /**
     * Built lazily because the looper exists only after the thread starts; what 1 carries an item
     * and what 2 stops the thread.
     */
    private val handler: Handler by lazy {
        Handler(looper, object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                when (message.what) {
                    1 -> {
                        onData(message.obj as T)
                    }
                    2 -> {
                        // onStop and the callback run before quit, and quit discards messages
                        // still queued behind the stop.
                        onStop()
                        stopCallback?.invoke()
                        stopCallback = null
                        quit()
                    }
                    else -> {

                    }
                }
                return true
            }
        })
    }
    private var stopCallback: (() -> Unit)? = null

    fun nowMicros(): Long {
        // Millisecond clock scaled to microseconds, so values step by 1000.
        return System.currentTimeMillis() * 1000
    }

    open fun requestStop(callback: () -> Unit) {
        if (!isReady()) {
            return
        }
        stopCallback = callback
        handler.obtainMessage(2).sendToTarget()
    }

    open fun enqueue(data: T) {
        if (!isReady()) {
            return
        }
        handler.obtainMessage(1, data).sendToTarget()
    }

    /**
     * getLooper returns null when the thread is not alive, so this is false before launch and
     * after quit.
     */
    open fun isReady() = looper != null

    private var startCallback: Runnable? = null

    open fun launch() {
        startCallback = Runnable {
            onStart()
        }
        start()
    }

    override fun onLooperPrepared() {
        startCallback?.run()
        startCallback = null
    }

    abstract fun onStart()
    abstract fun onStop()

    abstract fun onData(data: T)


}
