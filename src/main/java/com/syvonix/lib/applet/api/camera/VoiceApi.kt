/*
 * Registers three voice events with the API bridge and hands each one, with its callback and its
 * own event name, to apiUnimplemented; no other work is done for these events.
 */
package com.syvonix.lib.applet.api.camera

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class VoiceApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("stopVoice", "playVoice", "pauseVoice")
    }

    /**
     * An event name outside the three cases matches no branch, so the callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "stopVoice" -> {
                stopVoice(param, callback)
            }
            "playVoice" -> {
                playVoice(param, callback)
            }
            "pauseVoice" -> {
                pauseVoice(param, callback)
            }
        }
    }

    private fun pauseVoice(param: JSONObject, callback: ICallback) {
        apiUnimplemented(callback, "pauseVoice")
    }

    private fun playVoice(param: JSONObject, callback: ICallback) {
        apiUnimplemented(callback, "playVoice")
    }

    private fun stopVoice(param: JSONObject, callback: ICallback) {
        apiUnimplemented(callback, "stopVoice")
    }
}
