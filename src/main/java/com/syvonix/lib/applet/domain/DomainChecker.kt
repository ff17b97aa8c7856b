/*
 * Decides whether the applet may use a URL for business pages and for download, request, socket
 * and upload calls, based on an AppRuntimeDomain configuration. Each public check method picks the
 * domain list for its kind and passes it to checkDomain. checkDomain first records the URL under
 * that kind for getCheckedUrl, then applies allowAll, the blacklist, a wildcard whitelist entry
 * and finally prefix-plus-host matching. illegalDomainUrl turns a result into the address of a
 * local asset page. openUrl hands dial, router-scheme and payment-app links to other activities.
 */
package com.syvonix.lib.applet.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil

import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain

class DomainChecker(private val runtimeDomain: AppRuntimeDomain?, private val allowAll: Boolean) {

    /**
     * Holds the last URL passed to checkDomain for each check kind. It is written before any rule
     * runs, so URLs later judged illegal, or let through by allowAll, are kept too.
     */
    private val checkedUrls = linkedMapOf<String, String?>()

    companion object {
        private const val HTML_ROOT = "file:///android_asset/web"

        // Maps a result to the page's type parameter: not in a domain list gives 0, blacklisted
        // gives 1, and LEGAL gives 2.
        fun illegalDomainUrl(checkResult: DomainCheckResult): String {
            val type = when {
                checkResult.isNotInDomainList() -> 0
                checkResult.isInBlacklist() -> 1
                else -> 2
            }

            return "$HTML_ROOT/illegal_domain.html?type=$type"
        }
    }

    private fun checkDomain(type: String, legalDomains: List<String>?, url: String?): DomainCheckResult {
        FinAppTrace.d("DomainChecker", "checkDomain : $type $legalDomains $url")
        checkedUrls[type] = url

        if (allowAll) {
            return DomainCheckResult.LEGAL
        }

        if (url.isNullOrBlank()) {
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        // Blacklist entries are plain string prefixes, and blank entries are skipped so they do
        // not match every URL.
        val inBlacklist = runtimeDomain?.blacklist?.domains?.any {
            it.isNotBlank() && url.startsWith(it)
        }
        if (inBlacklist == true) {
            FinAppTrace.d("DomainChecker", "url in blacklist")
            return DomainCheckResult.ILLEGAL_IN_BLACKLIST
        }

        val whitelist = runtimeDomain?.whitelist?.domains
        // A literal ".*" entry in the whitelist admits every URL; it is compared as text, not used
        // as a regex.
        if (whitelist?.contains(".*") == true) {
            FinAppTrace.d("DomainChecker", "url is legal")
            return DomainCheckResult.LEGAL
        }

        val domains = (legalDomains ?: emptyList()) + (whitelist ?: emptyList())

        if (domains.isEmpty()) {
            FinAppTrace.d("DomainChecker", "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        val isDomainLegal = domains.any {
            matchesDomain(url, it)
        }

        return if (isDomainLegal) {
            FinAppTrace.d("DomainChecker", "url is legal")
            DomainCheckResult.LEGAL
        } else {
            FinAppTrace.d("DomainChecker", "url not in domain list")
            DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        if (domain.isBlank() || !url.startsWith(domain)) {
            return false
        }
        val domainUri = Uri.parse(domain)
        // An entry with no parseable host passes on the prefix test alone.
        val domainHost = domainUri.host ?: return true
        val urlUri = Uri.parse(url)
        if (!domainHost.equals(urlUri.host, ignoreCase = true)) {
            return false
        }
        // A port written in the entry must equal the url's port; an entry without a port accepts
        // any port.
        return domainUri.port == -1 || domainUri.port == urlUri.port
    }

    fun checkBusinessUrl(url: String?): DomainCheckResult {
        // Only http and https URLs are checked; anything else, null included, is treated as legal.
        return if (!URLUtil.isNetworkUrl(url)) {
            DomainCheckResult.LEGAL
        } else {
            checkDomain("business", runtimeDomain?.business?.domains, url)
        }
    }

    /**
     * Opens dial, router scheme and payment app urls externally.
     * Returns false only for http(s) urls that were not handled here.
     */
    fun openUrl(context: Context, url: String): Boolean {
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${e.localizedMessage}")
            }
            // Dial links count as handled even when no activity takes the intent; the failure is
            // only logged.
            return true
        } else if (url.startsWith(context.getString(StringRes.appletRouterUrlScheme))
            || url.startsWith("alipay")
            || url.startsWith("weixin")
        ) {
            try {
                context.startActivity(Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }
        // Other non-http schemes also return true, so only URLs starting with "http" return false.
        return !url.startsWith("http")
    }

    fun checkDownloadUrl(url: String?): DomainCheckResult {
        return checkDomain("download", runtimeDomain?.service?.download, url)
    }

    fun checkRequestUrl(url: String?): DomainCheckResult {
        return checkDomain("request", runtimeDomain?.service?.request, url)
    }

    fun checkSocketUrl(url: String?): DomainCheckResult {
        return checkDomain("socket", runtimeDomain?.service?.socket, url)
    }

    fun checkUploadUrl(url: String?): DomainCheckResult {
        return checkDomain("upload", runtimeDomain?.service?.upload, url)
    }

    /**
     * Returns null for a kind whose check method has not been called yet.
     */
    fun getCheckedUrl(type: String): String? {
        return checkedUrls[type]
    }
}
