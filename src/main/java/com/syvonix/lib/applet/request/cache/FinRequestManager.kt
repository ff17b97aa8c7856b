package com.syvonix.lib.applet.request.cache

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.concurrent.ConcurrentHashMap

class FinRequestManager<T> {

    /**
     * Each key maps to the queue of callers waiting on one in-flight request; the first entry is
     * the one that was sent.
     */
    private val finRequestCache: ConcurrentHashMap<String, MutableList<FinRequest<T>>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConcurrentHashMap<String, MutableList<FinRequest<T>>>()
    }

    /**
     * The failing caller is always notified, even when its key has no queue left.
     */
    @Synchronized
    fun handleFailure(
        code: Int,
        error: String,
        finRequest: FinRequest<T>,
        action: (FinRequest<T>) -> Unit
    ) {
        FinAppTrace.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequest : $finRequest")
        finRequest.callback.onError(code, error)
        val key = finRequest.key
        val requests = finRequestCache[key]
        FinAppTrace.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequests : $requests")
        if (requests.isNullOrEmpty()) {
            return
        }
        // Removing the failed request first means the next one promoted is a waiting caller, not
        // itself.
        requests.remove(finRequest)
        if (requests.isEmpty()) {
            finRequestCache.remove(key)
        } else {
            // Hand the next waiting request over so it can be sent in place of the failed one.
            val next = requests.removeAt(0)
            FinAppTrace.d("FinRequestManager", "onRequestWithoutDuplicateFailure nextFinRequest : $next")
            action.invoke(next)
        }
    }

    /**
     * Every waiter for the key gets the same data, in enqueue order.
     */
    @Synchronized
    fun handleSuccess(
        key: String,
        data: T,
        delayMillis: Long
    ) {
        val requests = finRequestCache[key]
        FinAppTrace.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequests : $requests")

        if (requests.isNullOrEmpty()) {
            return
        }

        for (finRequest in requests) {
            finRequest.callback.onSuccess(data)
            // With a positive delay this blocks the calling thread between callbacks: three
            // waiters and 100 ms give about 300 ms.
            if (delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Clearing the list as well drops it even if another reference to it is still held.
        requests.clear()
        finRequestCache.remove(key)
        FinAppTrace.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache")
    }

    // Enqueue, success and failure hold the manager's lock, so a key's list is made once and no
    // waiter is added while its list is dispatched.
    @Synchronized
    fun enqueue(finRequest: FinRequest<T>, request: () -> Unit) {
        val key = finRequest.key
        val requests = finRequestCache[key] ?: mutableListOf<FinRequest<T>>().apply {
            finRequestCache[key] = this
        }

        // Only the first request for a key is actually sent; later ones wait for its result.
        if (requests.isEmpty()) {
            requests.add(finRequest)
            request.invoke()
        } else {
            requests.add(finRequest)
        }
    }

}
