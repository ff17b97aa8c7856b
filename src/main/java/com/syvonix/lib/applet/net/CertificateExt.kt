package com.syvonix.lib.applet.net

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Reads one X.509 certificate (DER or PEM); null when there is no stream or it holds none.
 */
fun InputStream?.toX509Certificate(): X509Certificate? {
    if (this == null) return null
    return try {
        // The stream is closed even when parsing fails. Only the first certificate in the stream
        // is read.
        use { CertificateFactory.getInstance("X.509").generateCertificate(it) as? X509Certificate }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Whether a certificate of the peer's chain is this one, byte for byte.
 */
@Suppress("DEPRECATION")
fun X509Certificate.isSameCertificate(other: javax.security.cert.X509Certificate?): Boolean {
    if (other == null) return false
    return try {
        // Compares the DER encodings of both certificates.
        encoded.contentEquals(other.encoded)
    } catch (e: Exception) {
        // A certificate that cannot be encoded counts as different.
        false
    }
}
