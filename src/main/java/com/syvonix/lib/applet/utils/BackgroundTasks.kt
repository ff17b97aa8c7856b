package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.extensions.BackgroundExecutor
import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * Work run on the background executor once [start] is called; its result or error is delivered
 * on the main thread, and not at all once a bound activity is finishing or destroyed.
 */
class BackgroundTask<T>(private val work: () -> T) {

    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var activity: WeakReference<Activity>? = null

    /**
     * success, onSuccess and onResult set the same callback; the last call wins.
     */
    fun success(callback: (T) -> Unit) = apply { onSuccess = callback }

    fun onSuccess(callback: (T) -> Unit) = success(callback)

    fun onResult(callback: (T) -> Unit) = success(callback)

    fun error(callback: (Throwable) -> Unit) = apply { onError = callback }

    fun onError(callback: (Throwable) -> Unit) = error(callback)

    fun bindActivity(activity: Activity) = apply { this.activity = WeakReference(activity) }

    fun bindTo(activity: Activity) = bindActivity(activity)

    /**
     * Every Throwable from work, Errors included, is caught and handed to onError on the main
     * thread.
     */
    fun start(): Future<Unit> = BackgroundExecutor.submit {
        val result = try {
            Result.success(work())
        } catch (e: Throwable) {
            Result.failure(e)
        }
        MainHandler.handler.post {
            // Checked at delivery, not at start: an activity that finished while work ran gets no
            // callback.
            if (isActivityGone()) {
                return@post
            }
            // Callbacks are read when the result arrives, so ones set after start still run if set
            // before then.
            result.fold({ onSuccess?.invoke(it) }, { onError?.invoke(it) })
        }
        Unit
    }

    private fun isActivityGone(): Boolean {
        // Not bound to an activity: always delivered.
        val ref = activity ?: return false
        // An activity already garbage-collected counts as gone.
        val bound = ref.get() ?: return true
        return bound.isFinishing || bound.isDestroyed
    }
}

object BackgroundTasks {
    /** A task that runs [work] with [input]. */
    @JvmStatic
    fun <P, T> create(input: P, work: (P) -> T): BackgroundTask<T> = BackgroundTask { work(input) }
}

object AsyncUtils {
    @JvmStatic
    fun <T> supply(work: () -> T): BackgroundTask<T> = BackgroundTask(work)
}

object AsyncTaskRunner {
    @JvmStatic
    fun <T> run(work: () -> T): BackgroundTask<T> = BackgroundTask(work)
}
