@file:JvmName("CallbackHandlerKt")

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The results the APIs hand back to the JS: every one carries errMsg as "<api>:ok" or
 * "<api>:fail <reason>".
 */
fun apiOk(event: String?): JSONObject = JSONObject().put("errMsg", "$event:ok")

/**
 * A separate JVM name, since this extension and apiOk(String) would otherwise share one static
 * signature.
 */
@JvmName("apiOkOf")
fun String.apiOk(): JSONObject = apiOk(this)

/**
 * A null or empty message gives just "<api>:fail"; e.g. apiFail("request", "timeout") gives errMsg
 * "request:fail timeout".
 */
fun apiFail(event: String?, message: String? = null): JSONObject =
    JSONObject().put("errMsg", if (message.isNullOrEmpty()) "$event:fail" else "$event:fail $message")

fun apiOkString(event: String?): String = apiOk(event).toString()

fun apiFailString(event: String?, message: String? = null): String = apiFail(event, message).toString()

/**
 * errMsg is put as given, with no API prefix; a null errMsg leaves the key out.
 */
fun fail(callback: ICallback?, errMsg: String?) {
    callback?.onFail(JSONObject().put("errMsg", errMsg))
}

fun apiUnimplemented(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event, "unimplemented"))
}

/**
 * The runtime permissions were refused.
 */
fun unauthorized(callback: ICallback?, event: String?, permissions: Array<String>?) {
    callback?.onFail(apiFail(event, "unauthorized"))
}

/**
 * A separate JVM name, since this extension would clash with unauthorized(ICallback?, String?,
 * Array<String>?) above.
 */
@JvmName("unauthorizedOf")
fun ICallback.unauthorized(event: String?, permissions: Array<String>?) = unauthorized(this, event, permissions)

/**
 * The permissions were refused for good, so they can no longer be asked for.
 */
fun disableAuthorized(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event, "unauthorized disableauthorized"))
}

@JvmName("disableAuthorizedOf")
fun ICallback.disableAuthorized(event: String?) = disableAuthorized(this, event)

/**
 * The user refused the applet scope.
 */
fun authDeny(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event, "auth deny"))
}

@JvmName("authDenyOf")
fun ICallback.authDeny(event: String?) = authDeny(this, event)

fun invalidScope(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event, "invalid scope"))
}

/**
 * The API is switched off in the configuration.
 */
fun ICallback.disabled(event: String?) {
    onFail(apiFail(event, "disabled"))
}

fun illegalDomain(callback: ICallback?, event: String?, result: DomainCheckResult) {
    // A blacklisted URL reports the blacklist reason; every other refusal reports the domain list.
    val reason = if (result.isInBlacklist()) "url in blacklist" else "url not in domain list"
    callback?.onFail(apiFail(event, reason))
}

@JvmName("illegalDomainOf")
fun ICallback.illegalDomain(event: String?, result: DomainCheckResult) = illegalDomain(this, event, result)
