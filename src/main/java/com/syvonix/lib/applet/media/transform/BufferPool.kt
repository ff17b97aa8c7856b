/*
 * Keeps reusable byte arrays for the transform chain, matched by exact length. obtain first takes
 * a recycled array of the requested length, otherwise it allocates a new one. Arrays obtained with
 * keepInUse false are tracked in inUse, and recycle later moves them to recycled for the next
 * obtain. Arrays obtained with keepInUse true are never tracked, and recycle ignores them, so they
 * stay with the caller. The two byte totals follow the lists and are only reported by logStats.
 */
package com.syvonix.lib.applet.media.transform

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.LinkedList

/**
 * @describe 字节缓存池，复用相同大小的字节数组，减少内存申请开销
 *
 */
class BufferPool {

    private val inUse = LinkedList<PooledBuffer>()
    private val recycled = LinkedList<PooledBuffer>()
    private var inUseBytes: Long = 0
    private var recycledBytes: Long = 0

    fun obtain(size: Int, keepInUse: Boolean): PooledBuffer {
        val old = run {
            // Linear scan that reuses the first recycled array whose length equals size exactly; a
            // longer one is not taken, so a request for 460800 bytes skips a 921600-byte array.
            for (i in 0 until recycled.size) {
                val item = recycled[i]
                if (item.bytes.size == size) {
                    return@run recycled.removeAt(i)
                        .also {
                            recycledBytes -= it.bytes.size
                        }
                }
            }
            null
        }
        val result = old ?: PooledBuffer(ByteArray(size))
        result.also {
            it.inUse = keepInUse
            if (!it.inUse) {
                it.pooled = true
                inUse.add(it)
                inUseBytes += it.bytes.size
            }
        }
        return result
    }

    fun clear() {
        inUse.clear()
        inUseBytes = 0
        recycled.clear()
        recycledBytes = 0
    }

    fun recycle(buffer: PooledBuffer) {
        // Both guards make repeat calls harmless: pooled is cleared below, so recycling the same
        // buffer twice adds it to recycled only once.
        if (buffer.inUse) return
        if (!buffer.pooled) return
        inUse.remove(buffer)
        inUseBytes -= buffer.bytes.size
        buffer.pooled = false
        recycled.add(buffer)
        recycledBytes += buffer.bytes.size
    }

    fun logStats() {
        FinAppTrace.d(
            TAG,
            "showLog InUsing(${inUse.size} - ${ByteCountFormatter.format(inUseBytes)})" +
                    " Recycled(${recycled.size} - ${ByteCountFormatter.format(recycledBytes)})"
        )
    }

    class PooledBuffer(
        val bytes: ByteArray,
        var pooled: Boolean = false,
        var inUse: Boolean = false
    )

    companion object {

        private val TAG = BufferPool::class.java.simpleName
    }
}
