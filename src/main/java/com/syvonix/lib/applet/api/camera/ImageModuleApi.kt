/*
 * Routes an applet's image events to one ImageModuleHandler, choosing the handler method by the
 * event name. Saving to the photo album is the only event that needs a permission: the applet's
 * scope.writePhotosAlbum scope is requested first, and the handler runs only if that scope is
 * granted. Activity results go to that same handler instance.
 */
package com.syvonix.lib.applet.api.camera

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.DomainCrtCache.AppletHolder
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import org.json.JSONObject

internal class ImageModuleApi(private val activity: Activity, private val apiListener: ApiListener) :
    BaseApi(activity) {

    /**
     * Built on first use and then kept, so every event and every activity result reaches the same
     * handler instance.
     */
    private val imageModuleHandler: ImageModuleHandler by lazy {
        return@lazy ImageModuleHandler(activity, apiListener)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "invoke event=$event param=$param callback=$callback")
        // Any event name not matched here fails the callback without reaching the handler. apis()
        // returns the same five names.
        when (event) {
            "chooseImage" -> chooseImage(event, param, callback)
            "previewImage" -> previewImage(param, callback)
            "previewMedia" -> previewMedia(param, callback)
            "compressImage" -> compressImage(param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Lists the events that invoke handles. A name added here without a branch in invoke would end
     * in callback.onFail().
     */
    override fun apis(): Array<String> {
        return arrayOf("chooseImage", "previewImage", "previewMedia", "compressImage", "saveImageToPhotosAlbum")
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback,
    ) {
        // Passed through unchanged, so the handler receives every request code, including ones it
        // did not start.
        imageModuleHandler.onActivityResult(requestCode, resultCode, intent, callback)
    }

    private fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        // A missing applet id becomes the empty string, so the scope request still goes ahead
        // instead of stopping here.
        val appletId = AppletHolder.getAppId() ?: ""

        val scopeManager = AppletScopeManager(context, appletId)
        val scopeBean = AppletScopeBean.getBean("scope.writePhotosAlbum")
        // If no scope definition is found, the call ends with invalidScope and no permission is
        // requested.
        if (scopeBean == null) {
            invalidScope(callback, event)
            return
        }

        // Only a granted result reaches saveImage. A refusal ends the call with authDeny for the
        // same event.
        val requestCallback = object : AppletScopeRequestCallback {
            override fun allow(result: Boolean) {
                if (result) {
                    imageModuleHandler.saveImage(event, param, callback)
                } else {
                    authDeny(callback, event)
                }
            }
        }

        scopeManager.requestScope(scopeBean, requestCallback)
    }
}
