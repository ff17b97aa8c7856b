/*
 * Converts an NV12 frame to I420 without changing dimensions, writing into a pool buffer sized
 * from the source. It produces the I420 layout that the crop, mirror, rotate and scale steps take.
 */
package com.syvonix.lib.applet.media.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transform

/***
 *
 * nv12 convert to i420
 *
 */
class Nv12ToI420Transform : Transform {

    override fun process(src: Transform.Frame, pool: BufferPool, last: Boolean): Pair<Transform.Frame, BufferPool.PooledBuffer> {
        val output = pool.obtain(src.size.getByteCount(), last)
        val size = src.size
        predictSize(size)
        YuvUtil.yuvNV12ToI420(src.bytes, src.width, src.height, output.bytes)
        return Pair(Transform.Frame(output.bytes, size), output)
    }

    override fun predictSize(size: Transform.Size): Transform.Size {
        return size
    }
}
