/*
 * Serves the bridge event "innerAudio", which carries a "method" and an "innerAudioContextId", by
 * driving one audio context per id through a lazily built InnerAudioContextManager. invoke logs
 * the call and hands it to dispatchMethod, which picks a handler by method name. Each handler
 * checks the id. For create, play and seek it also checks for a non-empty "data" object and reads
 * its fields with defaults. It then calls the manager and reports success with no payload. Failed
 * checks answer onFail with an errMsg naming the bad value. When the host pauses, every context is
 * paused through the same manager.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InnerAudioApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Built on first access; onPause also touches it, so a pause before any audio call still
     * creates the manager.
     */
    private val innerAudioContextManager by lazy {
        InnerAudioContextManager(activity)
    }

    override fun apis(): Array<String> {
        return arrayOf("innerAudio")
    }

    /**
     * Events other than "innerAudio" fall into the empty branch, and the callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerAudioContext", "invoke $event, $param")
        when (event) {
            "innerAudio" -> {
                dispatchMethod(param, callback)
            }
            else -> {
            }
        }
    }

    private fun dispatchMethod(param: JSONObject, callback: ICallback) {
        // An empty param object fails without an errMsg, unlike the per-method checks below.
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        // optString yields "" when "method" is missing, which falls to the else branch and fails.
        val method = param.optString("method")
        FinAppTrace.d("InnerAudioContext", "innerAudio method : $method")
        when(method) {
            "create" -> handleCreate(param, callback)
            "play" -> handlePlay(param, callback)
            "seek" -> handleSeek(param, callback)
            "stop" -> handleStop(param, callback)
            "pause" -> handlePause(param, callback)
            "destroy" -> handleDestroy(param, callback)
            else -> callback.onFail()
        }

    }

    private fun handleCreate(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        // optString gives "" for a missing id, so this rejects both an absent id and a blank one.
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        // optJSONObject returns null when "data" is absent or not an object; an object with no
        // keys is refused too.
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // A blank src is accepted here; only play refuses one.
        val src = data.optString("src")
        // Missing fields default to start 0, no autoplay, no loop, and volume and rate 1.0. The
        // key read is "autoPlay", and the doubles are narrowed to Float for the manager.
        val startTime = data.optInt("startTime", 0)
        val autoplay = data.optBoolean("autoPlay", false)
        val loop = data.optBoolean("loop", false)
        val volume = data.optDouble("volume", 1.0)
        val playbackRate = data.optDouble("playbackRate", 1.0)

        innerAudioContextManager.createContext(
            innerAudioContextId,
            src,
            startTime,
            autoplay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        val src = data.optString("src")
        // Unlike create, play refuses a blank src.
        if (src.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "src is $src"))
            return
        }
        val startTime = data.optInt("startTime", 0)
        val autoplay = data.optBoolean("autoPlay", false)
        val loop = data.optBoolean("loop", false)
        val volume = data.optDouble("volume", 1.0)
        val playbackRate = data.optDouble("playbackRate", 1.0)

        innerAudioContextManager.playContext(
            innerAudioContextId,
            src,
            startTime,
            autoplay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // -1 doubles as the missing marker, so an explicit position of -1 is also refused; optInt
        // truncates a fractional value, so 12.7 becomes 12.
        val time = data.optInt("position", -1)
        if (time == -1) {
            callback.onFail(JSONObject().put("errMsg", "no position"))
            return
        }
        innerAudioContextManager.seekContext(innerAudioContextId, time)
        callback.onSuccess(null)
    }

    private fun handleStop(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        // Stop, like pause and destroy, needs only the id; any "data" is ignored.
        innerAudioContextManager.stopContext(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun handlePause(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.pauseContext(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.destroyContext(innerAudioContextId)
        callback.onSuccess(null)
    }

    override fun onPause() {
        // The base pause runs first, then all contexts are paused.
        super.onPause()
        innerAudioContextManager.pauseAll()
    }

}
