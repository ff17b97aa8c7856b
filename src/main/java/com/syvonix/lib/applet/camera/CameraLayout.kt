/*
 * Embeds a camera preview in a mini-app page and reports each outcome to the page's script as
 * callback JSON. A caller must call init first. After that, requestScopeAndInsert asks for the
 * camera scope and then the Android camera permission, and only then calls insertCamera.
 * insertCamera parses the parameters, adds the view and opens the camera through CameraManager.
 * updateCamera and onWindowFocusChanged act on CameraManager's shared proxyCamera, and the paused
 * flag carries state from a focus loss to the next focus gain.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.media.CameraController
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.camera.Camera1
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.widget.LayoutContainer
import com.google.zxing.Result
import com.google.gson.Gson
import org.json.JSONObject
import java.io.File
import java.util.Arrays

class CameraLayout(context: Context) : LayoutContainer(context) {

    companion object {
        private val TAG = CameraLayout::class.java.simpleName
    }

    /**
     * Both lateinit fields are set only by init, so any insert, update or callback that runs
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appConfig: AppConfig
    private lateinit var pageCore: PageContainer
    /**
     * Set to true when a focus loss pauses the camera and cleared when focus returns. This lets a
     * camera that is no longer recording still be resumed.
     */
    private var paused = false
    /**
     * One listener instance is reused for every successful insert and is registered under the
     * request's webviewId.
     */
    private val cameraListener = CameraViewListener(this)
    private val gson by lazy {
        Gson()
    }

    fun init(pageCore: PageContainer, appConfig: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = appConfig
    }

    /**
     * If the JSON cannot be parsed, the method returns after printing the stack trace, so
     * callbackId is never invoked and the page gets no reply.
     */
    private fun insertCamera(jsonStr: String, callbackId: String?) {
        val cameraParams: CameraParams
        try {
            cameraParams = gson.fromJson(jsonStr, CameraParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }

        // The layout's own view tag becomes the camera id, and each later insert overwrites it.
        tag = cameraParams.cameraId
        val cameraView = Camera1(context).also {
            // Missing width or height falls back to 0 pixels. Left and top margins below fall back
            // to 0 the same way, and each present value is passed through toInt before dpToPixels.
            val width = cameraParams.position.width?.toInt()?.dpToPixels(context) ?: 0
            val height = cameraParams.position.height?.toInt()?.dpToPixels(context) ?: 0
            addView(it, FrameLayout.LayoutParams(width, height).apply {
                leftMargin = cameraParams.position.left?.toInt()?.dpToPixels(context) ?: 0
                topMargin = cameraParams.position.top?.toInt()?.dpToPixels(context) ?: 0
            })
        }

        val cacheDir = appConfig.getMiniAppTempPath(context).run { File(this) }.also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }

        val recordDir = appConfig.getMiniAppTempPath(context).run { File(this) }

        // The camera is opened under webviewId. The same key is used later to register
        // cameraListener.
        val cameraController = CameraManager.openCamera(cameraParams.webviewId, context)
        cameraController.prepare(
            cameraView,
            CameraController.CameraConfig(cacheDir, recordDir),
            object : CameraController.PrepareCallback {
                override fun onPrepared(wrapper: CameraController) {
                    // The camera starts only after the prepare callback reports onPrepared. Starting
                    // it earlier would race the preview setup.
                    cameraController.startCamera(context, cameraParams) { success ->
                        if (success) {
                            // The scan listener is installed only in scan-code mode and only after
                            // startCamera reports success.
                            if (cameraParams.isScanCodeMode) {
                                cameraController.setScanCallback(object : CameraController.ScanListener {
                                    override fun onScanResult(result: Result) {
                                        // rawData is Arrays.toString of the raw bytes, so bytes 1
                                        // and 2 become "[1, 2]", and null bytes become "null".
                                        // charset is always the name of UTF-8.
                                        val jsonObject = JSONObject().apply {
                                            put("result", result.text)
                                            put("scanType", result.barcodeFormat.name)
                                            put("rawData", Arrays.toString(result.rawBytes))
                                            put("charset", Charsets.UTF_8.name())
                                        }
                                        // The scan result can arrive off the UI thread, so
                                        // publishing to the page is posted to the view's queue.
                                        post {
                                            pageCore.publishToPageWebView("onCameraScanCode", jsonObject.toString())
                                        }
                                    }
                                })
                            }
                            // maxZoom is read from the camera view inside the posted block, after
                            // the camera has started.
                            post {
                                val json = JSONObject().apply {
                                    put("errMsg", "insertCamera:ok")
                                    put("maxZoom", cameraView.getMaxZoom())
                                }
                                pageCore.invokeCallback(callbackId, json.toString())
                            }
                            // The listener is registered only on success, so a failed start never
                            // leads cameraListener to remove a child.
                            CameraManager.addCallback(cameraParams.webviewId, cameraListener)
                        } else {
                            post {
                                // On failure, the camera view added above is taken out again so no
                                // empty view is left behind.
                                removeView(cameraView)
                                val json = JSONObject().apply {
                                    put("errMsg", "insertCamera:fail can not connect to camera service, may using by another app")
                                }
                                pageCore.invokeCallback(callbackId, json.toString())
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * A null jsonStr, a missing app id or a missing scope bean each end the call without invoking
     * callbackId.
     */
    fun requestScopeAndInsert(jsonStr: String?, callbackId: String?) {
        jsonStr ?: return

        DomainCrtCache.AppletHolder.getAppId()?.let { appId ->
            val appletScopeManager = AppletScopeManager(context, appId)
            AppletScopeBean.getBean("scope.camera")?.let { scopeBean ->
                appletScopeManager.requestScope(scopeBean,
                    object : AppletScopeRequestCallback {
                        override fun allow(isAllow: Boolean) {
                            // Scope approval alone is not enough: the Android CAMERA permission is
                            // still requested, and the layout's context must be an Activity for
                            // this cast.
                            if (isAllow) {
                                (context as Activity).checkPermissions(
                                    permissions = arrayOf(Manifest.permission.CAMERA),
                                    doOnGranted = {
                                        insertCamera(jsonStr, callbackId)
                                    },
                                    doOnDenied = {
                                        val json = JSONObject().apply {
                                            // The three failure paths send distinct errMsg
                                            // strings, so the page can tell a denied permission, a
                                            // disabled one and a refused scope apart.
                                            put("errMsg", "insertCamera:fail unauthorized")
                                        }
                                        pageCore.invokeCallback(callbackId, json.toString())
                                    },
                                    doOnDisabled = {
                                        val json = JSONObject().apply {
                                            put("errMsg", "insertCamera:fail unauthorized disable" + "authorized")
                                        }
                                        pageCore.invokeCallback(callbackId, json.toString())
                                    }
                                )
                            } else {
                                val json = JSONObject().apply {
                                    put("errMsg", "insertCamera:fail auth deny")
                                }
                                pageCore.invokeCallback(callbackId, json.toString())
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * A null jsonStr returns without a reply. When no camera is open, the method replies with a
     * failure before it parses the JSON.
     */
    fun updateCamera(jsonStr: String?, callbackId: String?) {
        jsonStr ?: return
        val cameraManager = CameraManager
        if (!cameraManager.hasOpenCamera()) {
            val json = JSONObject().apply {
                put("errMsg", "updateCamera:fail - no working camera")
            }
            pageCore.invokeCallback(callbackId, json.toString())
            return
        }

        // Malformed JSON, or a missing cname or data key, throws a JSONException here and no
        // callback is sent.
        val json = JSONObject(jsonStr)
        // A cname other than these two matches no branch, so callbackId is never invoked.
        when (json.getString("cname")) {
            "flash" -> {
                val dataStr = json.getString("data")
                // The data string is forwarded to setFlashMode unchanged.
                cameraManager.proxyCamera.setFlashMode(dataStr)
                JSONObject().apply {
                    put("errMsg", "updateCamera:ok")
                }.let {
                    pageCore.invokeCallback(callbackId, it.toString())
                }
            }
            "devicePosition" -> {
                // Any data value is ignored, and each call simply switches to the other camera.
                cameraManager.proxyCamera.switchCamera()
                JSONObject().apply {
                    put("errMsg", "updateCamera:ok")
                }.let {
                    pageCore.invokeCallback(callbackId, it.toString())
                }
            }
        }
    }

    // Resume the camera when the window regains focus, pause it when focus is lost.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Without the CAMERA permission, focus changes are ignored entirely.
        if (context.isPermissionGranted(Manifest.permission.CAMERA)) {
            val cameraManager = CameraManager
            // Focus changes act only while an open camera is recording, or paused by an earlier
            // loss of focus (which stopped the recording).
            if (!cameraManager.hasOpenCamera() || !(paused || cameraManager.proxyCamera.isRecording())) {
                return
            }
            if (hasWindowFocus) {
                // Resuming clears paused, so the next focus change again depends on isRecording.
                cameraManager.proxyCamera.resumeCamera()
                paused = false
            } else {
                cameraManager.withCamera {
                    // Recording is stopped only in scan-code mode. The camera is then paused before
                    // the layout is marked paused.
                    if (isScanCodeMode()) {
                        stopRecord()
                    }
                    pauseCamera()
                    // paused is set inside the withCamera block, after pauseCamera.
                    paused = true
                }
            }
        }
    }

}
