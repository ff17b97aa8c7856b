package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes the page containers' events (native map, WebRTC) to the engine the host registered for
 * that event name, with the event's signature (digest.EventDigest) so the engine can tell it came
 * from the SDK. The engine answers through the given handler, on the main thread.
 */
object EventHelper {

    /** An engine serving events by name; handler is null for a published event. */
    interface EventEngine {
        fun onEvent(event: String, params: Any?, callbackId: String?, sign: String, handler: FinEventHandler?)
    }

    /**
     * A concurrent map, so engines can be registered and events dispatched from different threads
     * without a lock.
     */
    private val engines = ConcurrentHashMap<String, EventEngine>()

    @JvmStatic
    fun register(event: String, engine: EventEngine) {
        // One engine per event name; a second register for the same name replaces the first.
        engines[event] = engine
    }

    @JvmStatic
    fun unregister(event: String) {
        engines.remove(event)
    }

    /** Without an engine the handler gets an error message (a String result). */
    @JvmStatic
    fun dispatchEvent(event: String, params: String, callbackId: String?, handler: FinEventHandler, sign: String) {
        // dispatchEvent and handleEvent differ only in what the handler gets when no engine is
        // registered.
        engines[event]?.onEvent(event, params, callbackId, sign, handler)
            ?: handler.invoke(event, callbackId, "no engine for $event")
    }

    /** Without an engine the handler gets a null result. */
    @JvmStatic
    fun handleEvent(event: String, params: String, callbackId: String?, handler: FinEventHandler, sign: String) {
        engines[event]?.onEvent(event, params, callbackId, sign, handler)
            ?: handler.invoke(event, callbackId, null)
    }

    /** Tells the engine of the event, if any, with no answer expected. */
    @JvmStatic
    fun publishEvent(event: String, params: Any?, callbackId: String?, sign: String) {
        // With no engine registered the event is dropped and nobody is told.
        engines[event]?.onEvent(event, params, callbackId, sign, null)
    }
}
