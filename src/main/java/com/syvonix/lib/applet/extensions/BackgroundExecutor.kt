/*
 * One shared thread pool that all the async helpers submit to.
 */
package com.syvonix.lib.applet.extensions

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {

    /**
     * Sized at twice the processor count, for example 8 threads on a 4-core device; only submit is
     * used, never scheduling.
     */
    private val executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(task)
    }
}
