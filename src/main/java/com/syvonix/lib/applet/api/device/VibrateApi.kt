/*
 * Handles short and long vibration requests from applets through the activity's Vibrator service.
 * The service is looked up lazily once and is null if the lookup throws or returns another type.
 * Each request first checks the VIBRATE permission and, when it is missing, replies unauthorized
 * without vibrating. On API 26 and later a one-shot VibrationEffect is used; older versions call
 * the duration-only vibrate.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibrateApi(val mActivity: Activity) : BaseApi(mActivity) {

    override fun apis(): Array<String> {
        return arrayOf("vibrateShort", "vibrateLong")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateShort" -> vibrateShort(param, callback)
            "vibrateLong" -> vibrateLong(param, callback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            unauthorized(callback, "vibrateShort", arrayOf(Manifest.permission.VIBRATE))
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val type = param.optString("type")
            FinAppTrace.d("InnerApi", "vibrateShort $type")
            // Maps type to an amplitude on the 1..255 scale: light is 85, medium is 170 and heavy
            // is 255. Any other or missing type uses the device default amplitude, and the pulse
            // lasts 150 ms.
            val amplitude = when (type) {
                "light" -> 85
                "medium" -> 170
                "heavy" -> 255
                else -> VibrationEffect.DEFAULT_AMPLITUDE
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(150, amplitude))
        } else {
            vibrator?.vibrate(150)
        }
        callback.onSuccess(null)
    }

    @SuppressLint("MissingPermission")
    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            unauthorized(callback, "vibrateLong", arrayOf(Manifest.permission.VIBRATE))
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A long vibration is a fixed 400 ms at default amplitude; param is never read here.
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(400)
        }
        callback.onSuccess(null)
    }

    /**
     * Though declared after the handlers, this is evaluated only on first use. A null vibrator
     * skips the vibration, but the handlers still reply success.
     */
    private val vibrator by lazy {
        try {
            mActivity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
