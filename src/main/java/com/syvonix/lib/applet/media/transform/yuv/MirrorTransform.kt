/*
 * Flips an I420 frame left to right into a pool buffer of the same byte count. Dimensions do not
 * change, so predictSize returns its argument and the output frame reuses the source's Size
 * object.
 */
package com.syvonix.lib.applet.media.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transform

/**
 * mirror（左右颠倒）
 *
 *
 */
class MirrorTransform : Transform {

    override fun process(src: Transform.Frame, pool: BufferPool, last: Boolean): Pair<Transform.Frame, BufferPool.PooledBuffer> {
        val output = pool.obtain(src.size.getByteCount(), last)
        val size = src.size
        predictSize(size)
        YuvUtil.yuvMirrorI420LeftRight(src.bytes, src.width, src.height, output.bytes)
        return Pair(Transform.Frame(output.bytes, size), output)
    }

    override fun predictSize(size: Transform.Size): Transform.Size {
        return size
    }
}
