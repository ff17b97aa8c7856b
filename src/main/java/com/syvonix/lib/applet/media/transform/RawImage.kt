package com.syvonix.lib.applet.media.transform

/**
 * @describe 原始视频帧
 *
 */
open class RawImage(
    val data: ByteArray,
    @Suppress("UNUSED_PARAMETER") width: Int,
    @Suppress("UNUSED_PARAMETER") height: Int,
    @Suppress("UNUSED_PARAMETER") format: Int
)
