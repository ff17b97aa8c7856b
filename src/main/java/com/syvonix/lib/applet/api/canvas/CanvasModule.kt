/*
 * Connects applet canvas API calls to the CanvasView on the current page. Synchronous
 * drawCanvasSync requests (putImageData, getImageData, measureText) are read from JSON, run
 * against the view's CanvasContext and answered with a JSON string. Asynchronous drawCanvas and
 * invokeCanvasApi requests report back through an ICallback instead. Every canvas lookup goes
 * through withCanvasContext, which finds the view tagged with canvasId in the current page core of
 * the hosting activity, so a missing page or canvas gives null. Before async dispatch, a Debugger
 * may take the call to either write it to a file or replay queued draw actions.
 */
package com.syvonix.lib.applet.api.canvas

import android.content.Context
import android.util.Base64
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.CanvasView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.nanOrDefault
import com.syvonix.lib.applet.extensions.orDefaultProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File
import java.text.DecimalFormat
import java.util.LinkedList
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context given here must be a FinAppHomeActivity whenever a canvas is looked up, because
 * invokeOnCanvasView casts it unchecked.
 */
internal class CanvasModule(context: Context, private val apiListener: ApiListener) : ApiHandler(context) {

    /**
     * Only drawCanvasSync is handled by invokeSync; drawCanvas and invokeCanvasApi are handled by
     * invoke.
     */
    override fun apis(): Array<String> = arrayOf("drawCanvas", "drawCanvasSync", "invokeCanvasApi")

    override fun invokeSync(event: String?, params: JSONObject?): String? {
        FinAppTrace.d("CanvasModule", "invoke(sync) event=$event")
        // A null return covers a missing event or params, any event other than drawCanvasSync, and
        // any unknown method, so the caller gets no response string for these.
        return if (event != null && params != null) {
            // org.json's getString throws JSONException when the key is absent, so a missing
            // canvasId surfaces as an exception rather than a null result.
            val canvasId = params.getString("canvasId")
            if (canvasId != null) {
                when (event) {
                    "drawCanvasSync" -> {
                        val method = params.getString("method") ?: ""
                        val data = params.getJSONObject("data")
                        when (method) {
                            "putImageData" -> {
                                val imgData = data.getJSONObject("imgData")
                                val width = imgData.getInt("width")
                                val height = imgData.getInt("height")
                                val base64 = imgData.getString("data")
                                // A NaN coordinate is turned into 0 before the float conversion; a
                                // missing key still throws from getDouble.
                                val x = data.getDouble("x").nanOrDefault(0.0).toFloat()
                                val y = data.getDouble("y").nanOrDefault(0.0).toFloat()
                                val dirtyX = data.optInt("dirtyX", 0)
                                val dirtyY = data.optInt("dirtyY", 0)
                                // The dirty rectangle defaults to the rest of the image from its
                                // origin, e.g. width 100 and dirtyX 20 give dirtyWidth 80.
                                val dirtyWidth = data.optInt("dirtyWidth", width - dirtyX)
                                val dirtyHeight = data.optInt("dirtyHeight", height - dirtyY)
                                // Decoding happens before the canvas lookup, so malformed base64
                                // throws even when no canvas matches.
                                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                                // The lookup result is ignored here, so putImageData reports
                                // success even when no canvas has this tag.
                                withCanvasContext(canvasId) {
                                    it.drawRgbaBytes(bytes, width, height, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight)
                                }
                                apiOk(event).toString()
                            }
                            "getImageData" -> {
                                val x = data.optInt("x", 0)
                                val y = data.optInt("y", 0)
                                val targetWidth = data.getInt("width")
                                val targetHeight = data.getInt("height")
                                // A null lookup result makes invokeSync return a failure string
                                // straight away through the elvis return.
                                val canvasData = withCanvasContext(canvasId) {
                                    it.getImageData(x, y, targetWidth, targetHeight)
                                } ?: return apiFail(event).toString()
                                // The reply uses the width and height of the returned data, not
                                // the requested targetWidth and targetHeight.
                                val base64 = Base64.encodeToString(canvasData.bytes, Base64.NO_WRAP)
                                apiOk(event).also { r ->
                                    r.put("data", JSONObject().also {
                                        it.put("data", base64)
                                        it.put("width", canvasData.width)
                                        it.put("height", canvasData.height)
                                    })
                                }.toString()
                            }
                            "measureText" -> {
                                val text = data.getString("text")
                                // As with getImageData, an unmatched canvasId leads to an apiFail
                                // string instead of a width.
                                val width = withCanvasContext(canvasId) {
                                    it.measureText(text)
                                } ?: return apiFail(event).toString()
                                apiOk(event).also { r ->
                                    r.put("data", JSONObject().also {
                                        it.put("method", method)
                                        it.put("width", width)
                                    })
                                }.toString()
                            }
                            else -> null
                        }
                    }
                    else -> null
                }
            } else null
        } else null
    }

    fun getApiListener(): ApiListener = apiListener

    override fun invoke(event: String?, params: JSONObject?, callback: ICallback?) {
        FinAppTrace.d("CanvasModule", "invoke(async) event=$event params=$params")
        // A true result means the Debugger took the call, and in that case it alone decides
        // whether the callback is answered.
        if (debugger?.recordAction(event, params, callback) == true) {
            return
        }

        // No callback is sent for null input, so the caller never hears back.
        if (event == null || params == null) {
            return
        }

        when (event) {
            "drawCanvas" -> {
                val canvasId = params.getString("canvasId")
                val actions = params.getJSONArray("actions")
                // Success is reported once the actions are handed to the canvas, even if no view
                // matched canvasId, because applyDrawActions returns nothing.
                if (canvasId != null && actions != null) {
                    // reserve defaults to false and is passed unchanged to
                    // CanvasContext.drawActions.
                    applyDrawActions(canvasId, actions, params.optBoolean("reserve", false))
                    callback?.onSuccess(apiOk(event))
                }
            }
            "invokeCanvasApi" -> {
                val method = params.getString("method")
                // Methods other than canvasToTempFilePath are ignored, and no callback is sent for
                // them.
                when (method) {
                    "canvasToTempFilePath" -> {
                        val canvasId = params.getString("canvasId")
                        withCanvasContext(canvasId) { canvas: CanvasContext ->
                            val file = File(apiListener.appConfig.getMiniAppTempPath(canvas.getContext()))
                            val x = params.optDouble("x").nanOrDefault(0.0).toFloat()
                            val y = params.optDouble("y").nanOrDefault(0.0).toFloat()
                            // When width is absent, the export covers the view from x to its right
                            // edge, e.g. a 300-wide view with x 50 gives width 250.
                            val width = params.optDouble("width").nanOrDefault(canvas.getCanvasView().width - x).toFloat()
                            val height = params.optDouble("height").nanOrDefault(canvas.getCanvasView().height - y).toFloat()
                            // A missing destWidth becomes -1; other values are rounded, so 149.6
                            // becomes 150.
                            val destWidth = params.optDouble("destWidth").nanOrDefault(-1).roundToInt()
                            val destHeight = params.optDouble("destHeight").nanOrDefault(-1).roundToInt()
                            val fileType = params.optString("fileType", "png")
                            // optDouble falls back to 1.0 only when quality is missing or not
                            // numeric.
                            val quality = params.optDouble("quality", 1.0).toFloat()
                            // The result is reported through these callbacks; if no canvas
                            // matches canvasId the call fails below.
                            canvas.exportToFile(file, x, y, width, height, destWidth, destHeight, fileType, quality, { outFile: File ->
                                callback?.onSuccess(apiOk(event).also { r ->
                                    r.put("tempFilePath", "finfile://${outFile.name}")
                                })
                            }, { error: Throwable ->
                                callback?.onFail(apiFail(event, error.message.orDefaultProvider { "Unknown error(${error.javaClass.name})" }))
                            })
                        } ?: callback?.onFail(apiFail(event))
                    }
                    else -> Unit
                }
            }
        }
    }

    // Always null, so drawing calls are never intercepted by the debugger.
    private val debugger: Debugger? by lazy { null }

    /**
     * This path is shared by drawCanvas and the Debugger's replay task, so both draw the same way.
     */
    private fun applyDrawActions(canvasId: String, actions: JSONArray, reserve: Boolean) {
        withCanvasContext(canvasId) { canvas: CanvasContext ->
            canvas.drawActions(actions, reserve)
        }
    }

    /**
     * This adapts invokeOnCanvasView to work on the view's CanvasContext and returns null when no
     * view carries the tag.
     */
    private fun <T> withCanvasContext(canvasId: String, fn: (CanvasContext) -> T): T? {
        return invokeOnCanvasView(canvasId) {
            val canvas = it.canvasContext
            fn(canvas)
        }
    }

    /**
     * A null currentPage, page core or tagged view short-circuits to null without calling fn.
     */
    private fun <R> invokeOnCanvasView(canvasId: String, fn: (CanvasView) -> R?): R? {
        return (context as FinAppHomeActivity)
                .currentPage?.currentPageCore
                ?.findViewWithTag<CanvasView>(canvasId)?.let(fn)
    }

    /**
     * Either writes each call's params to a file in the external cache (mode 1)
     * or replays the pending drawCanvas actions one per second (mode 0).
     */
    class Debugger(val canvasModule: CanvasModule) {

        /**
         * These are replayed in insertion order by ReplayRunnable, which reads the list from its
         * own thread.
         */
        private val pendingActions = LinkedList<JSONObject>()

        private val indexFormat = DecimalFormat()

        /**
         * This is post-incremented on each write, so the first file is named from index 0.
         */
        private var fileIndex = 0

        /**
         * This is volatile because the replay thread clears it while startReplay reads it on the
         * calling thread.
         */
        @Volatile
        private var replaying = false

        private fun startReplay(canvasId: String) {
            if (!canRecord() || replaying) {
                return
            }
            // Replay runs on its own thread, so its one-second sleeps do not block the caller.
            Thread(ReplayRunnable(this, canvasId)).start()
            replaying = true
        }

        class ReplayRunnable(
                private val recorder: Debugger,
                private val canvasId: String
        ) : Runnable {
            /**
             * Timing is a one-second initial delay, then one action per second; three queued
             * actions take about four seconds before replaying is cleared.
             */
            override fun run() {
                Thread.sleep(1000L)
                recorder.pendingActions.forEach {
                    // Each draw is posted through MainHandler rather than run on the replay
                    // thread.
                    MainHandler.get().post(ActionPostTask(it, this))
                    Thread.sleep(1000L)
                }
                recorder.replaying = false
            }

            class ActionPostTask(private val payload: JSONObject, private val replayRunnable: ReplayRunnable) : Runnable {
                override fun run() {
                    // This reads the same actions and reserve fields that a drawCanvas call
                    // carries.
                    val actions = payload.getJSONArray("actions")
                    val reserve = payload.optBoolean("reserve", false)
                    replayRunnable.recorder.canvasModule.applyDrawActions(replayRunnable.canvasId, actions, reserve)
                }
            }
        }

        /**
         * canRecord requires both started and enabled to be true.
         */
        private var started = false

        private var enabled = false

        /**
         * This names a subdirectory of externalCacheDir that holds the written files.
         */
        private var fileNamePrefix = ""

        /**
         * Mode 0 replays and mode 1 writes files; any other value takes the call without doing
         * anything.
         */
        private var mode = 0

        private fun writeActionFile(params: JSONObject) {
            // With prefix p and index 3, the file is externalCacheDir/p/3.json; the directory is
            // not created here, so writeText throws if it does not exist.
            val file = File(canvasModule.context.externalCacheDir, "$fileNamePrefix${File.separator}${indexFormat.format(fileIndex++)}.json")
            file.writeText(params.toString())
        }

        private fun canRecord(): Boolean {
            return enabled && started
        }

        /**
         * This returns true whenever recording is active, so in mode 0 events other than
         * drawCanvas are taken without any callback.
         */
        fun recordAction(event: String?, params: JSONObject?, callback: ICallback?): Boolean {
            if (!canRecord()) {
                return false
            }
            when (mode) {
                0 -> {
                    when (event) {
                        "drawCanvas" -> {
                            // A null params throws here because of the non-null assertion.
                            val canvasId = params!!.getString("canvasId")
                            if (canvasId != null) {
                                startReplay(canvasId)
                                callback?.onSuccess(apiOk(event))
                            }
                        }
                        else -> Unit
                    }
                }
                1 -> {
                    // In mode 1 the call is only written to a file, and the callback is never
                    // answered.
                    writeActionFile(params!!)
                }
            }
            return true
        }

    }
}
