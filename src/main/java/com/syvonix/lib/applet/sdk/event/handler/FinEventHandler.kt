package com.syvonix.lib.applet.sdk.event.handler

/**
 * Receives the answer to an event sent through EventHelper: the event, its callback id and the
 * engine's result.
 */
interface FinEventHandler {
    /**
     * result may be null or, from EventHelper without an engine, an error message string.
     */
    fun invoke(event: String, callbackId: String?, result: Any?)
}
