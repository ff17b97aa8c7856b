/*
 * Cuts the largest centered region of the target aspect ratio out of an I420 frame. predictSize
 * scales the configured width and height by the smaller of the two source-to-target ratios.
 * process crops that region, starting from half the leftover margin on each axis.
 */
package com.syvonix.lib.applet.media.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transform

/**
 *
 * i420 crop（从可剪裁区域中间进行裁减）
 *
 */
class CropTransform(private var width: Int, private var height: Int) : Transform {

    override fun process(src: Transform.Frame, pool: BufferPool, last: Boolean): Pair<Transform.Frame, BufferPool.PooledBuffer> {
        val size = predictSize(src.size)
        val width = size.width
        val height = size.height
        val output = pool.obtain(size.getByteCount(), last)
        var startX = (src.width - width) / 2
        var startY = (src.height - height) / 2

        // I420 chroma is stored at half resolution, so an odd start offset is moved down to an
        // even one, for example 159 becomes 158.
        if (startX % 2 != 0) {
            startX--
        }
        if (startY % 2 != 0) {
            startY--
        }
        YuvUtil.yuvCropI420(
            src.bytes,
            src.width,
            src.height,
            output.bytes,
            width,
            height,
            startX,
            startY
        )
        return Pair(Transform.Frame(output.bytes, size), output)
    }

    override fun predictSize(size: Transform.Size): Transform.Size {
        val xRatio = size.width * 1F / width
        val yRatio = size.height * 1F / height
        // The smaller ratio keeps the crop inside the source: 1280x720 with a 4x3 target gives
        // ratios 320 and 240, hence 960x720, and startX is (1280 - 960) / 2 = 160.
        val scale = xRatio.coerceAtMost(yRatio)
        var targetWidth = (width * scale).toInt()
        var targetHeight = (height * scale).toInt()
        if (targetWidth % 2 != 0) {
            targetWidth--
        }
        if (targetHeight % 2 != 0) {
            targetHeight--
        }
        return Transform.Size(targetWidth, targetHeight)
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
