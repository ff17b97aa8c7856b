/*
 * Accepts or rejects a TLS peer by pinning it to a certificate stored per domain in
 * DomainCrtCache, and uses OkHttp's default hostname check where no pin applies. Strict domains
 * fail when no stored certificate exists, while other domains fall back to the default check.
 * Outcomes are reported through the optional Callback.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.DomainCrtCache
import okhttp3.internal.tls.OkHostnameVerifier
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

class DomainCrtHostnameVerifier(private val callback: Callback? = null) : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // A session whose peer is unverified yields a null chain, so it takes the default-check
        // path below.
        val chain = try {
            session?.peerCertificateChain
        } catch (e: SSLPeerUnverifiedException){
            e.printStackTrace()
            null
        }
        // chain is null or empty, use the default hostname verifier
        if (chain.isNullOrEmpty()) return hostname != null && OkHostnameVerifier.INSTANCE.verify(hostname, session)
        val domainCrtManager = DomainCrtCache.getDomainCrtManager()
        val domainCrt = domainCrtManager?.findByDomain(hostname)
        val isStrictHost = isStrictHost(hostname)
        // Strict domains need both a manager and a stored record; either one missing is reported
        // as a verify failure and never reaches the default check.
        if (isStrictHost) {
            if (domainCrtManager == null) {
                callback?.onVerifyFailed()
                return false
            }
            if (domainCrt == null) {
                callback?.onVerifyFailed()
                return false
            }
        } else {
            // 若缓存不存在，则使用默认的域名校验
            if (domainCrtManager == null) return hostname != null && OkHostnameVerifier.INSTANCE.verify(hostname, session)
            if (domainCrt == null) return hostname != null && OkHostnameVerifier.INSTANCE.verify(hostname, session)
        }
        val crtX509Certificate = getX509Certificate(domainCrt)
        if (crtX509Certificate == null) {
            callback?.onVerifyFailed()
            return false
        }
        // A null result means the expiry and name checks passed and pinning decides; a true or
        // false result is combined with the default session check at the end.
        val checkResult = checkCertificate(hostname, domainCrt, crtX509Certificate, isStrictHost)
        if (checkResult == null) {
            var isSuccess = false
            // Pinning succeeds if the stored certificate matches any certificate in the peer
            // chain; on success the default session check is skipped.
            for (cert in chain) {
                if (crtX509Certificate.isSameCertificate(cert)) {
                    isSuccess = true
                    break
                }
            }
            if (!isSuccess) {
                callback?.onVerifyFailed()
            }
            return isSuccess
        }
        // Example: an expired certificate on a non-strict domain returns true, so acceptance rests
        // on the default session check.
        return checkResult && hostname != null && OkHostnameVerifier.INSTANCE.verify(hostname, session)
    }

    private fun checkCertificate(
        hostname: String?,
        domainCrt: DomainCrt,
        crtX509Certificate: X509Certificate,
        isStrict: Boolean
    ): Boolean? {
        // Expiry reports onCertExpired in both cases but blocks only strict domains;
        // onVerifyFailed is not called here.
        if (domainCrt.expired) {
            if (isStrict) {
                callback?.onCertExpired()
                return false
            } else {
                callback?.onCertExpired()
                return true
            }
        }
        // 校验域名&证书
        if (!OkHostnameVerifier.INSTANCE.verify(hostname, crtX509Certificate)) {
            callback?.onVerifyFailed()
            return false
        }
        return null
    }

    private fun getX509Certificate(domainCrt: DomainCrt): X509Certificate? {
        return DomainCrtCache.getDomainCrtManager()?.getCrtStream(domainCrt).toX509Certificate()
    }

    private fun isStrictHost(host: String?): Boolean {
        return DomainCrtCache.isStrictDomain(host)
    }

    interface Callback {

        fun onVerifyFailed()

        fun onCertExpired()
    }
}
