/*
 * Records applet lifecycle, page, sandbox-crash and access-error events, passes each one to the
 * first registered callback that accepts it, and stores it only if that callback's chain leaves it
 * unfinished. Each public record method builds a typed Event with its payload and hands it to
 * recordEvent, which converts it to a ReportEvent. An event is stored only after handle reports
 * true and dispatch reports false. Storage goes into a per-server store chosen by the event's
 * apiUrl, and every callback is then told through onEvent. queryEvents and removeEvents use the
 * same per-server stores, so a sender can read a batch and then delete it.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.filestore.ReportEventStore
import com.syvonix.lib.applet.filestore.ReportEventStoreManager
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.SandboxCrashEvent
import com.syvonix.lib.applet.modules.report.model.SandboxCrashEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import kotlin.reflect.KFunction1

internal class EventRecorder {
    /**
     * For each event the methods are called in a fixed order: accepts on callbacks until one
     * returns true, then handle on that callback, then dispatch, then onEvent on all callbacks
     * once the event is stored.
     */
    interface RecordCallback {
        /**
         * @param onResult 为true时交由dispatch继续处理该事件
         */
        fun handle(event: ReportEvent, onResult: (skipPost: Boolean) -> Unit)

        /**
         * @return event是否可被此callback处理
         */
        fun accepts(event: ReportEvent): Boolean

        /**
         * @param onResult 是否处理完成
         */
        fun dispatch(event: ReportEvent, onResult: (done: Boolean) -> Unit)

        /**
         * 事件存储后通知
         */
        fun onEvent(event: ReportEvent)
    }

    /**
     * mutableSetOf keeps insertion order, so the earliest-registered callback wins when several
     * accept the same event. Adding the same instance twice keeps it once.
     */
    private val callbacks: MutableSet<RecordCallback> by lazy {
        mutableSetOf<RecordCallback>()
    }

    /**
     * Every read, write and delete goes through this reference, keyed by an apiUrl or apiServer
     * string.
     */
    private val storeProvider: KFunction1<String, ReportEventStore> = ReportEventStoreManager::getApiServerStore

    private fun storeAndNotify(event: ReportEvent) {
        FinAppTrace.d("EventRecorder", "recordReportEvent : $event")

        // Events are kept per apiUrl: each server address gets its own store, and the same address
        // must be used later in queryEvents and removeEvents to reach them.
        storeProvider(event.apiUrl).addEvent(event)

        // All callbacks are notified here, not only the one that accepted the event, and only
        // after the add to the store has returned.
        callbacks.forEach {
            it.onEvent(event)
        }
    }

    private fun <Payload> recordEvent(event: Event<Payload>) {
        FinAppTrace.d("EventRecorder", "record $event")
        // With no callbacks registered the event is dropped, not stored, so addCallback must run
        // before anything can be recorded.
        if (callbacks.isEmpty()) {
            FinAppTrace.d("EventRecorder", "record callbacks is empty")
            return
        }

        // Example with callbacks A and B, where only B accepts: B.handle runs. If it reports true,
        // B.dispatch runs, and if dispatch reports false the event is stored. If no callback
        // accepts, handle reports false, or dispatch reports true, nothing is stored. Storage
        // happens on whatever thread the callback uses to invoke onResult.
        event.toReportEvent().let { ev ->
            callbacks.firstOrNull { it.accepts(ev) }
                ?.let { callback ->
                    callback.handle(ev) { r ->
                        if (r) {
                            callback.dispatch(ev) {
                                if (!it) {
                                    storeAndNotify(ev)
                                }
                            }
                        }
                    }
                }
        }
    }

    fun validateAppletEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timeStamp: Long
    ) {

    }

    fun recordCustomEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timeStamp: Long,
        payload: String
    ) {
    }

    fun recordAppletClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timeStamp: Long,
        startTime: Long,
        duration: Long,
        path: String
    ) {
        // The payload takes duration before startTime, the reverse of this method's parameter
        // order.
        recordEvent(
            AppletCloseEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AppletCloseEventPayload(duration, startTime, path)
            )
        )
    }

    fun recordAppletStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        costTime: Long,
        desc: String,
        timeStamp: Long,
        startType: String,
        path: String
    ) {
        // The payload is built from desc, costTime, startType and path, in that order.
        recordEvent(
            AppletStartEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartEventPayload(
                    desc,
                    costTime,
                    startType,
                    path
                )
            )
        )
    }

    fun recordAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timeStamp: Long
    ) {
        // Only desc is kept as payload; the common fields are the same as for every other event.
        recordEvent(
            AppletStartFailEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartFailEventPayload(desc)
            )
        )
    }

    /**
     * A crash in the applet sandbox, with its stack trace as desc.
     */
    fun recordSandboxCrashEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String?,
        apiUrl: String,
        desc: String,
        timeStamp: Long
    ) {
        // This is the only record method that accepts a null organId. A null is turned into an
        // empty string before the event is built.
        recordEvent(
            SandboxCrashEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId.orEmpty(),
                apiUrl,
                SandboxCrashEventPayload(desc)
            )
        )
    }

    fun recordAccessException(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timeStamp: Long
    ) {
        // url goes into the payload, while apiUrl only decides which store the event lands in if
        // it is stored.
        recordEvent(
            AccessExceptionEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AccessExceptionEventPayload(url, desc)
            )
        )
    }

    fun removeEvents(apiServer: String, events: List<ReportEvent>) {
        // Removes the given events from the store for apiServer, so they are not returned again by
        // queryEvents.
        storeProvider(apiServer).removeEntities(events)
    }

    fun queryEvents(apiServer: String, max: Int): List<ReportEvent>? {
        // Returns null when the store's getAll returns null. Otherwise it returns at most max
        // events in the store's order and removes none of them. For example, 5 stored with max 3
        // gives the first 3, and max 0 gives an empty list. A negative max makes take throw
        // IllegalArgumentException.
        return storeProvider(apiServer).getAll()?.take(max)
    }

    fun recordPageHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timeStamp: Long
    ) {
        // Carries pageId and pagePath, built the same way as recordPageShow.
        recordEvent(
            PageHideEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                PageHideEventPayload(
                    pageId,
                    pagePath
                )
            )
        )
    }

    fun recordPageShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timeStamp: Long
    ) {
        // Carries pageId and pagePath, built the same way as recordPageHide.
        recordEvent(
            PageShowEvent(
                timeStamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                PageShowEventPayload(
                    pageId,
                    pagePath
                )
            )
        )
    }

    /**
     * Registration order sets precedence in recordEvent. A duplicate instance is ignored, because
     * the set's add returns false and nothing else changes.
     */
    fun addCallback(callback: RecordCallback) {
        this.callbacks.add(callback)
    }
}
