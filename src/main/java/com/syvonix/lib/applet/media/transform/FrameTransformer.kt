/*
 * Runs a frame through an ordered list of transforms, each feeding its output frame to the next,
 * while a private BufferPool lends the intermediate byte arrays. predictSize walks the same list
 * using sizes alone, so the final dimensions are known before any data is processed. release
 * empties the pool.
 */
package com.syvonix.lib.applet.media.transform

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import java.text.DecimalFormat

/**
 *
 * 视频帧处理类，将用户对视频预览的操作组合成transform处理链
 *
 */
class FrameTransformer(private val transforms: List<Transform>, private var listener: Callback?) {

    private val pool = BufferPool()

    fun predictSize(width: Int, height: Int): Transform.Size {
        var size = Transform.Size(width, height)
        transforms.forEach { transform ->
            val fromWidth = size.width
            val fromHeight = size.height
            size = transform.predictSize(size)
            FinAppTrace.d(
                "Transformers",
                "predict(${transform::class.java.simpleName}) from($fromWidth, $fromHeight) -> to(${size.width}, ${size.height})"
            )
        }
        return size
    }

    fun transform(data: ByteArray, width: Int, height: Int): Transform.Frame {
        var frame = Transform.Frame(data, width, height)

        //byte[]循环使用
        var lastOutput: BufferPool.PooledBuffer? = null
        val formatter = DecimalFormat("00")
        val start = System.currentTimeMillis()
        transforms.forEachIndexed { index, transform ->
            val last = index == transforms.size - 1
            // Only the final step asks for an untracked buffer, so the returned frame's array is
            // never recycled into the pool and stays valid for the caller.
            val (result, output) = transform.process(frame, pool, last)
            listener?.onStep(formatter.format(index) + "-" + transform.javaClass.simpleName, result)
            // The previous step's array is recycled only after this step has read it and taken its
            // own output, so the pool cannot hand the source back as the destination. The input
            // data array was never pooled, which is why lastOutput starts as null.
            if (lastOutput != null) pool.recycle(lastOutput!!)
            lastOutput = output
            frame = result
            pool.logStats()
        }
        FinAppTrace.d("Transformers", "frame transform cost - ${(System.currentTimeMillis() - start)}")
        // The listener is dropped after the first call, so onStep reports only the steps of the
        // first transformed frame.
        listener = null
        return frame
    }

    fun release() {
        pool.clear()
        pool.logStats()
    }

    class Callback(@Suppress("UNUSED_PARAMETER") context: Context) {

        fun onStep(prefix: String, data: Transform.Frame) {}
    }


}
