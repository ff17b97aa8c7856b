/*
 * Resizes an I420 frame by a uniform factor: predictSize computes the target, and process
 * allocates a buffer for it and scales the source into it. setScale changes the factor for later
 * calls, and the default of 1 keeps the size.
 */
package com.syvonix.lib.applet.media.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transform

/**
 * i420 scale
 *
 *
 */
class ScaleTransform(private var scale: Float = 1F) : Transform {
    override fun process(src: Transform.Frame, pool: BufferPool, last: Boolean): Pair<Transform.Frame, BufferPool.PooledBuffer> {
        val size = predictSize(src.size)
        val width = size.width
        val height = size.height
        val output = pool.obtain(Transform.Size(width, height).getByteCount(), last)
        YuvUtil.yuvScaleI420(src.bytes, src.width, src.height, output.bytes, width, height, 3)
        return Pair(Transform.Frame(output.bytes, width, height), output)
    }

    override fun predictSize(size: Transform.Size): Transform.Size {
        // Truncating and then lowering odd values keeps both sides even: 1000x750 at 0.5 gives
        // 500x375, then 500x374.
        var targetWidth = (size.width * scale).toInt()
        var targetHeight = (size.height * scale).toInt()
        if (targetWidth % 2 != 0) {
            targetWidth--
        }
        if (targetHeight % 2 != 0) {
            targetHeight--
        }
        return Transform.Size(targetWidth, targetHeight)
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }
}
