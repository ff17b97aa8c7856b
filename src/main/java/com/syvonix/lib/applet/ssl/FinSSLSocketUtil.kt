package com.syvonix.lib.applet.ssl

/**
 * Hex conversion of raw bytes (certificate fingerprints, file data read or written as "hex").
 */
object FinSSLSocketUtil {

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masked to 0..255 so negative bytes do not sign-extend: byte -1 becomes "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * Two hex digits per byte; a trailing odd digit is ignored and a non-hex digit counts as 0.
     */
    @JvmStatic
    fun hexToBytes(hex: String): ByteArray {
        // Odd length rounds down: "abc" yields one byte, 0xab.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            // Character.digit returns -1 for a non-hex char; clamped to 0, so "1g" gives 0x10.
            val hi = Character.digit(hex[i * 2], 16).coerceAtLeast(0)
            val lo = Character.digit(hex[i * 2 + 1], 16).coerceAtLeast(0)
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private val HEX = "0123456789abcdef".toCharArray()
}
