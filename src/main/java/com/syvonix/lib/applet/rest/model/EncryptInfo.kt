package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.Md5Utils
import com.google.gson.reflect.TypeToken
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Data the server sent encrypted: AES of the JSON {uuid, data}, keyed by the MD5 of the sdk
 * secret, in Base64.
 */
data class EncryptInfo<T>(val encryptData: String? = null) {

    data class UuidDataInfo<T>(val uuid: String?, val data: T?)

    /**
     * Null when nothing was sent or it does not decrypt with this secret.
     */
    fun decryptInfo(sdkSecret: String, clazz: Class<T>): UuidDataInfo<T>? {
        val encrypted = encryptData
        if (encrypted.isNullOrBlank()) return null
        return try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            // The key is the first 16 bytes of the MD5 string's own bytes, not the raw digest,
            // zero-padded if shorter: a 128-bit AES key.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Md5Utils.md5(sdkSecret).toByteArray().copyOf(16), "AES"))
            val json = String(cipher.doFinal(android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT)), Charsets.UTF_8)
            // A parameterized type, so data is parsed as clazz instead of a generic map.
            val type = TypeToken.getParameterized(UuidDataInfo::class.java, clazz).type
            gSon.fromJson<UuidDataInfo<T>>(json, type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
