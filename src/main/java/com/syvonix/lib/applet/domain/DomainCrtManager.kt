/*
 * Holds the certificates configured for each domain, finds the one whose domain matches a given
 * host, and decodes its Base64 text into a stream. findByDomain returns null until setDomainCrts
 * has supplied a list.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.utils.Base64

import java.io.ByteArrayInputStream
import java.io.InputStream

class DomainCrtManager {

    private var domainCrts: List<DomainCrt>? = null

    fun findByDomain(domain: String?): DomainCrt? {
        return if (domain.isNullOrBlank()) {
            null
        } else {
            domainCrts?.find {
                // Host part of the configured domain, without scheme, path or port
                val crtDomain = it.domain
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
                    .substringBefore(":")
                    .substringBefore("：")
                crtDomain == domain
            }
        }
    }

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts
    }

    fun getCrtStream(domainCrt: DomainCrt): InputStream? {
        // Spaces and newlines are stripped before decoding. A decoding failure is printed and
        // yields null, the same as blank text.
        val crt = domainCrt.crt.replace(" ".toRegex(), "").replace("\n".toRegex(), "")
        if (crt.isBlank()) {
            return null
        }
        var crtStream: ByteArrayInputStream? = null
        try {
            crtStream = ByteArrayInputStream(Base64.decode(crt))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return crtStream
    }

}
