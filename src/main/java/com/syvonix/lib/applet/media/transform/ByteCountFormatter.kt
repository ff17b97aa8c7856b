/*
 * Formats a byte count with 1024-based units and whole-number division, so 1536 gives "1 kb" and
 * 5242880 gives "5 mb"; negative counts fall into the bytes branch.
 */
package com.syvonix.lib.applet.media.transform

/**
 * @describe 显示大小格式化
 *
 */
internal object ByteCountFormatter {

    fun format(bytes: Long): String {
        val k = 1024.toLong()
        val m = k * k
        return if (bytes < k) "$bytes bytes" else
            if (k <= bytes && bytes < m) "${(bytes / k)} kb" else
                "${(bytes / m)} mb"
    }

}
