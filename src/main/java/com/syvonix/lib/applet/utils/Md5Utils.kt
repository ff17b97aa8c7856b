/*
 * Hashes text and files into lowercase hex. Text is encoded as UTF-8 and hashed whole. A file is
 * streamed through the digest in 8 KB chunks. Both paths share toHex, and fileDigest takes the
 * algorithm name, which lets FileUtil reuse it for SHA-1.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * MD5 digests as 32 lowercase hex characters.
 */
object Md5Utils {

    @JvmStatic
    fun md5(text: String): String = digest("MD5", text.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun getMd5(text: String): String = md5(text)

    @JvmStatic
    fun getMD5String(text: String): String = md5(text)

    private fun digest(algorithm: String, bytes: ByteArray): String =
        toHex(MessageDigest.getInstance(algorithm).digest(bytes))

    /**
     * Digest of a file's content, or null when the file is missing or unreadable.
     */
    @JvmStatic
    fun fileDigest(algorithm: String, file: File?): String? {
        if (file == null || !file.isFile) {
            return null
        }
        return try {
            val md = MessageDigest.getInstance(algorithm)
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val len = input.read(buffer)
                    // read returns -1 at the end of the file; a short read hashes only the len
                    // bytes it filled.
                    if (len < 0) break
                    md.update(buffer, 0, len)
                }
            }
            toHex(md.digest())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xff turns a negative byte into 0-255, so -1 gives "ff" rather than a
            // sign-extended value.
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }
}
