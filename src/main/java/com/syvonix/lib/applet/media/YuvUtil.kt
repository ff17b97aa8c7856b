/*
 * Wraps native YUV routines for conversion, cropping, mirroring, scaling and rotation. Each
 * routine writes its output into the caller's dst array and returns nothing.
 */
package com.syvonix.lib.applet.media

object YuvUtil {

    /**
     * The library is loaded when the object is first used. If it can't be found, that first use
     * fails and no native call runs.
     */
    init {
        System.loadLibrary("fin-yuvutil")
    }

    external fun yuvNV12ToI420(src: ByteArray?, width: Int, height: Int, dst: ByteArray?)

    external fun yuvI420ToNV21(src: ByteArray?, width: Int, height: Int, dst: ByteArray?)

    external fun yuvCropI420(
        src: ByteArray?,
        srcWidth: Int,
        srcHeight: Int,
        dst: ByteArray?,
        cropWidth: Int,
        cropHeight: Int,
        cropX: Int,
        cropY: Int
    )

    external fun yuvMirrorI420LeftRight(src: ByteArray?, width: Int, height: Int, dst: ByteArray?)

    external fun yuvScaleI420(
        src: ByteArray?,
        srcWidth: Int,
        srcHeight: Int,
        dst: ByteArray?,
        dstWidth: Int,
        dstHeight: Int,
        qualityMode: Int
    )

    external fun yuvRotateI420(
        src: ByteArray?,
        width: Int,
        height: Int,
        dst: ByteArray?,
        degrees: Int
    )

}
