/*
 * Contract for one step of the frame chain: process writes into a pool buffer and returns the new
 * frame together with that buffer so the caller can recycle it. predictSize must report the same
 * dimensions that process produces.
 */
package com.syvonix.lib.applet.media.transform

/**
 * @describe transform接口
 *
 */
interface Transform {

    /**
     * @param src 原始视频帧
     * @param pool 字节数组缓存池
     * @param last 是否最后一个（最终效果）
     */
    fun process(src: Frame, pool: BufferPool, last: Boolean): Pair<Frame, BufferPool.PooledBuffer>


    /**
     * transform前，预测source会被修改成什么样子
     *
     */
    fun predictSize(size: Size): Size


    class Size(val width: Int, val height: Int) {

        //yuv根据格式换算
        fun getByteCount(): Int {
            // Assumes 4:2:0 YUV at 1.5 bytes per pixel: 640x480 gives 307200 / 2 * 3 = 460800. The
            // product is halved before multiplying, so an odd pixel count rounds down.
            return width * height / 2 * 3
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }
    }


    /**
     * 视频某一帧
     */
    class Frame(val bytes: ByteArray, val size: Size) {

        constructor(bytes: ByteArray, width: Int, height: Int) : this(bytes, Size(width, height))

        /**
         * JvmName makes Java callers use width() and height() rather than getWidth().
         */
        @get:JvmName("width")
        val width by size::width
        @get:JvmName("height")
        val height by size::height

    }

}
