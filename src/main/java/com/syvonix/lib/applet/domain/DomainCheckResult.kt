/*
 * Outcome of a URL domain check: allowed, blocked by the blacklist, or matching no configured
 * domain, with one predicate for each outcome.
 */
package com.syvonix.lib.applet.domain

enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_IN_BLACKLIST,
    ILLEGAL_NOT_IN_DOMAIN_LIST;

    fun isInBlacklist(): Boolean {
        return this == ILLEGAL_IN_BLACKLIST
    }

    fun isNotInDomainList(): Boolean {
        return this == ILLEGAL_NOT_IN_DOMAIN_LIST
    }

    fun isLegal(): Boolean {
        return this == LEGAL
    }
}
