/*
 * Produces event signatures by building comma-joined text from the event name plus selected extras
 * and passing it to the license service's messageDigest. The service is fetched once, on first
 * use. The variants add the top-level JSON key names of params (never their values), a
 * fingerprint, codes truncated to short, or the params object's hashCode.
 */
package com.syvonix.lib.applet.digest

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import org.json.JSONObject

object EventDigest {
    private val service by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        FinoChatSDKCoreClient.getInstance().finoLicenseService()
    }

    private fun digest(content: String): String {
        return service.messageDigest(content)
    }

     fun signEventWithCode(event: String, params: String?, code: Int): String {
        return signEventWithKeysAndCodes(event, params, intArrayOf(code))
    }

     fun signEventWithKeys(event: String, params: String?, fingerPrint: String?): String {
        val builder = StringBuilder()
        builder.append(event)

        params?.let {
            // Params must be JSON object text or JSONObject throws; keys follow its iterator
            // order, so "tap" with {"a":1,"b":2} becomes "tap,a,b".
            val json = JSONObject(it)
            val keys = json.keys()
            while (keys.hasNext()) {
                builder.append(",")
                builder.append(keys.next())
            }
        }

        fingerPrint?.let {
            builder.append(",")
            builder.append(it)
        }
        return digest(builder.toString())
    }

     fun signEventWithKeysAndCodes(event: String, params: String?, codes: IntArray?): String {
        val builder = StringBuilder()
        builder.append(event)

        params?.let {
            val json = JSONObject(it)
            val keys = json.keys()
            while (keys.hasNext()) {
                builder.append(",")
                builder.append(keys.next())
            }
        }

        codes?.forEach {
            builder.append(",")
            // Each code is cut to 16 bits: 7 stays 7, while 70000 becomes 4464.
            builder.append(it.toShort())
        }

        return digest(builder.toString())
    }

     fun signEvent(event: String, params: Any?): String {
        val builder = StringBuilder()
        builder.append(event)
        params?.let {
            builder.append(",")
            // Only the hash code is signed, so the result depends on the params type's hashCode.
            builder.append(it.hashCode())
        }

        return digest(builder.toString())
    }

}
