/*
 * Checks sign against fixed upper-case hex digests of two params and a secret, once with MD5 and
 * once with "SM", so that any change to joining or hashing shows up.
 */
package com.syvonix.lib.applet.net

import org.junit.Assert.assertEquals
import org.junit.Test

class SignerTest {

    /** Expected values: MD5 and SM3 of "timestamp=1700000000000&uuid=u-1&secret=S3cret", upper-case hex. */
    @Test
    fun requestSignatureIsTheDigestOfTheParamsAndSecret() {
        val params = arrayOf("timestamp=1700000000000", "uuid=u-1")
        assertEquals("D4D473B2C755EDF1F8DAF7C2E64F4471", sign("S3cret", "MD5", *params))
        assertEquals(
            "A0CAF33C758A8996EAFF68E3541F9CA4454F72F810C30F2F2CD2A445E763090D",
            sign("S3cret", "SM", *params)
        )
    }
}
