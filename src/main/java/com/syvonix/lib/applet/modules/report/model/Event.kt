package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/**
 * An applet event to be reported: who it belongs to, when it happened, and a payload of its own
 * kind. [type] names the kind, as the report config's reportMsgTypes lists them.
 */
abstract class Event<Payload>(
    val type: String,
    val timestamp: Long,
    val appId: String,
    val appVersion: String,
    val sequence: Int,
    val isGray: Boolean,
    val frameworkVersion: String,
    val organId: String,
    val apiUrl: String,
    val payload: Payload
) {
    override fun toString(): String =
        "Event(type=$type, timestamp=$timestamp, appId=$appId, appVersion=$appVersion, apiUrl=$apiUrl, payload=$payload)"
}

/**
 * Turns the event into the stored form, with a fresh id and its payload as JSON.
 */
fun <Payload> Event<Payload>.toReportEvent(): ReportEvent = ReportEvent(
    UUID.randomUUID().toString(), type, timestamp, appId, appVersion, sequence, isGray,
    frameworkVersion, organId, apiUrl, gSon.toJson(payload)
)

data class AppletStartEventPayload(val desc: String, val costTime: Long, val startType: String, val path: String)
data class AppletStartFailEventPayload(val desc: String)
data class AppletCloseEventPayload(val duration: Long, val startTime: Long, val path: String)
data class AccessExceptionEventPayload(val url: String, val desc: String)
data class PageShowEventPayload(val pageId: String, val pagePath: String)
data class PageHideEventPayload(val pageId: String, val pagePath: String)

class AppletStartEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletStartEventPayload
) : Event<AppletStartEventPayload>("applet_start", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)

class AppletStartFailEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletStartFailEventPayload
) : Event<AppletStartFailEventPayload>("applet_start_fail", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)

class AppletCloseEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletCloseEventPayload
) : Event<AppletCloseEventPayload>("applet_close", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)

class AccessExceptionEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AccessExceptionEventPayload
) : Event<AccessExceptionEventPayload>("access_exception", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)

class PageShowEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: PageShowEventPayload
) : Event<PageShowEventPayload>("page_show", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)

class PageHideEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: PageHideEventPayload
) : Event<PageHideEventPayload>("page_hide", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)

data class SandboxCrashEventPayload(val desc: String)

class SandboxCrashEvent(
    timestamp: Long, appId: String, appVersion: String, sequence: Int, isGray: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: SandboxCrashEventPayload
) : Event<SandboxCrashEventPayload>("sandbox_crash", timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl, payload)
