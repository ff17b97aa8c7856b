/*
 * Converts an I420 frame to NV21 at the same dimensions. Both layouts take width * height * 3 / 2
 * bytes, so the output buffer is sized from the source, and the predicted size is the input size
 * unchanged.
 */
package com.syvonix.lib.applet.media.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transform

/**
 *
 * i420 convert to nv21
 *
 *
 */
class I420ToNv21Transform : Transform {

    override fun process(src: Transform.Frame, pool: BufferPool, last: Boolean): Pair<Transform.Frame, BufferPool.PooledBuffer> {
        val output = pool.obtain(src.size.getByteCount(), last)
        val size = src.size
        predictSize(size)
        YuvUtil.yuvI420ToNV21(src.bytes, src.width, src.height, output.bytes)
        return Pair(Transform.Frame(output.bytes, size), output)
    }


    override fun predictSize(size: Transform.Size): Transform.Size {
        return size
    }
}
