/*
 * Rotates an I420 frame by the configured degrees into a pool buffer. The buffer is sized from the
 * source because rotation only swaps the axes and keeps the byte count. predictSize supplies the
 * possibly swapped dimensions for the output frame.
 */
package com.syvonix.lib.applet.media.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transform

/**
 * i420 rotate
 *
 */
class RotateTransform(private val degrees: Int) : Transform {

    override fun process(src: Transform.Frame, pool: BufferPool, last: Boolean): Pair<Transform.Frame, BufferPool.PooledBuffer> {
        val output = pool.obtain(src.size.getByteCount(), last)
        val size = predictSize(src.size)
        YuvUtil.yuvRotateI420(src.bytes, src.width, src.height, output.bytes, degrees)
        return Pair(Transform.Frame(output.bytes, size), output)
    }

    override fun predictSize(size: Transform.Size): Transform.Size {
        // only 90 and 270 degrees swap width and height
        return if (degrees % 180 != 0) {
            Transform.Size(size.height, size.width)
        } else {
            Transform.Size(size.width, size.height)
        }
    }
}
