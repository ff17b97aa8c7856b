/*
 * Runs blocks on the shared BackgroundExecutor with the caller wrapped in a WeakReferenceHolder,
 * and runs blocks on the Android main thread. A throwable from an async task is caught and passed
 * to the error handler, which prints it by default and drops it if null.
 */
package com.syvonix.lib.applet.extensions

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val defaultErrorHandler: (Throwable) -> Unit = { throwable ->
    throwable.printStackTrace()
}

/**
 * The holder gets only a weak reference to caller, so the queued task does not itself keep caller
 * reachable.
 */
fun <T> runAsync(caller: T, errorHandler: ((Throwable) -> Unit)? = defaultErrorHandler, task: WeakReferenceHolder<T>.() -> Unit): Future<Unit> {
    val holder = WeakReferenceHolder(WeakReference(caller))
    return BackgroundExecutor.submit {
        try {
            task(holder)
        } catch (throwable: Throwable) {
            errorHandler?.invoke(throwable)
        }
    }
}

/**
 * On the main thread f runs at once; from any other thread it is posted and runs later, so callers
 * must not assume it has finished when this returns.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) {
        f()
        return
    }
    MainHandlerHolder.handler.post {
        f()
    }
}

/**
 * No errorHandler is passed, so the default one that prints the stack trace applies.
 */
fun <T> T.runAsync(task: WeakReferenceHolder<T>.() -> Unit): Future<Unit> = runAsync(this, task = task)

fun <T> T.doAsync(task: WeakReferenceHolder<T>.() -> Unit): Future<Unit> = runAsync(this, task = task)

object AsyncTaskUtils {

    fun <T> runAsync(caller: T, task: WeakReferenceHolder<T>.() -> Unit): Future<Unit> =
        com.syvonix.lib.applet.extensions.runAsync(caller, task = task)

    fun runOnUiThread(context: Context, f: Context.() -> Unit) = context.runOnUiThread(f)

    fun executeOnUiThread(context: Context, f: Context.() -> Unit) = context.runOnUiThread(f)
}

private object MainHandlerHolder {

    /**
     * Bound to the main looper, so posted blocks run on the UI thread whichever thread posts them.
     */
    val handler = Handler(Looper.getMainLooper())
}
