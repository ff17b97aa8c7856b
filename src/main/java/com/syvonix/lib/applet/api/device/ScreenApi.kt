/*
 * Serves applet screen events for a FinAppHomeActivity: reading and setting window brightness,
 * toggling keep-screen-on, and switching a screenshot listener on or off. invoke routes each event
 * name listed by apis() to a private handler, which replies through the callback. Screenshot
 * listening goes through one ScreenShotListenManager, obtained lazily from the application
 * context. Enabling it first requests storage read permission, and onDestroy stops listening when
 * the API is torn down.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.provider.Settings
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.ScreenShotListenManager
import com.syvonix.lib.applet.modules.permission.checkPermissions
import org.json.JSONObject

class ScreenApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private inline fun getScreenShotManager(): ScreenShotListenManager {
        return screenShotListenManager
    }

    private val screenShotListenManager by lazy {
        ScreenShotListenManager.getInstance(activity.applicationContext)
    }

    override fun apis(): Array<String> {
        return arrayOf("setScreenBrightness", "getScreenBrightness", "setKeepScreenOn", "enableUserCaptureScreenListener")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setScreenBrightness" -> setBrightness(param, callback)
            "getScreenBrightness" -> getBrightness(callback)
            "setKeepScreenOn" -> setKeepScreenOn(param, callback)
            "enableUserCaptureScreenListener" -> toggleCaptureListener(event, param, callback)
        }
    }

    private fun getBrightness(callback: ICallback) {
        try {
            val brightness = Settings.System.getFloat(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            // The system setting holds brightness on a 0 to 255 scale, so dividing by 255 maps it
            // to 0..1; for example, 128 gives about 0.502. If the setting is missing, the callback
            // fails instead.
            val value = brightness / 255
            callback.onSuccess(JSONObject().put("value", value))
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun toggleCaptureListener(event: String, param: JSONObject, callback: ICallback) {
        // optBoolean returns false when "enable" is absent or not a boolean, so such a call stops
        // listening rather than starting it.
        if (param.optBoolean("enable")) {
            enableCaptureListener(event, callback)
        } else {
            stopCaptureListening(callback)
        }
    }

    /**
     * Only the granted path starts listening and replies success. Denial and disabled
     * authorization reply through the shared unauthorized and disableAuthorized helpers, tagged
     * with this event name.
     */
    private fun enableCaptureListener(event: String, callback: ICallback) {
        activity.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                onGranted = {
                    startCaptureListening()
                    callback.onSuccess(null)
                },
                onDenied = { perms ->
                    unauthorized(callback, event, perms)
                },
                onAuthDisabled = {
                    disableAuthorized(callback, event)
                })
    }

    private fun setKeepScreenOn(param: JSONObject, callback: ICallback) {
        // Empty parameters fail before the window is touched. A present but missing keepScreenOn
        // key reads as false and clears the flag.
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val keepScreenOn = param.optBoolean("keepScreenOn")
        val window = activity.window
        if (window == null) {
            callback.onFail()
            return
        }
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        callback.onSuccess(null)
    }

    private fun startCaptureListening() {
        // Listening is stopped before a new listener is added and started, so enabling an
        // already-listening manager restarts it. Null is passed so this internal stop sends no
        // callback reply.
        stopCaptureListening(null)
        getScreenShotManager().apply {
            addListener(object : ScreenShotListenManager.OnCaptureListener {
                override fun onCapture(picturePath: String?) {
                    // Every capture, whatever its picture path, is forwarded to the page as an
                    // onUserCaptureScreen event with an empty JSON payload.
                    activity.subscribeHandler("onUserCaptureScreen", "{}", 0, null)
                }
            })
            startListening()
        }
    }

    private fun stopCaptureListening(callback: ICallback?) {
        getScreenShotManager().stopListening()
        callback?.onSuccess(null)
    }

    private fun setBrightness(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        var value = param.optDouble("value")
        // Clamps the requested brightness into 0..1; for example, 1.7 becomes 1.0 and -0.2 becomes
        // 0.0.
        if (value < 0) {
            value = 0.0
        } else if (value > 1) {
            value = 1.0
        }

        val window = activity.window
        if (window == null) {
            callback.onFail()
            return
        }

        val layoutParams = window.attributes
        // The attributes must be assigned back to the window for the new brightness to take
        // effect. It changes this window only, not the system brightness setting.
        layoutParams?.screenBrightness = value.toFloat()
        window.attributes = layoutParams
        callback.onSuccess(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopCaptureListening(null)
    }
}
