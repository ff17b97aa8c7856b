package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppletHolder
import com.syvonix.lib.applet.media.CameraController
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.camera.closeCompat
import com.syvonix.lib.applet.media.codec.CompressTask
import com.syvonix.lib.applet.media.codec.EncodeConfig
import com.syvonix.lib.applet.media.codec.VideoSlimmer
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import org.json.JSONObject

/**
 * The activity is handed to BaseApi as the context, and startRecord later casts that inherited
 * context back to Activity.
 */
internal class CameraModule(activity: Activity, apiListener: ApiListener) : BaseApi(activity) {

    companion object {
        private val TAG = CameraModule::class.java.simpleName
    }

    /**
     * Camera and encoder callbacks can arrive off the main thread, so photo and video success
     * results are posted through this handler to reach the callback on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the handle of the running VideoSlimmer job. It is set when compression starts, cleared
     * on cancel or complete, and cancelled in onDestroy. Only one handle is kept, so a second
     * compression overwrites the first reference.
     */
    private var compressTask: CompressTask? = null

    /**
     * Only this one event name is registered here; the actual operation is picked from "cname"
     * inside invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "cameraContextInvoke"
        )
    }

    /**
     * Returns without touching the callback when param or event is null, when there is no current
     * app id, or when either scope bean cannot be found.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        if (param == null || event == null) return
        val cname = param.optString("cname") ?: return
        FinAppTrace.d(TAG, "invoke: $param")
        val appId = FinAppletHolder.currentAppId() ?: return
        // Both scope beans are looked up before the switch, so even removeCamera and stopRecord
        // need them to resolve.
        val scopeManager = AppletScopeManager(context, appId)
        val permissionCamera = AppletScopeBean.getBean("scope.camera") ?: return
        val permissionRecord = AppletScopeBean.getBean("scope.record") ?: return
        when (cname) {
            "removeCamera" -> {
                // getInt throws if "webviewId" is missing, and the boolean from closeCamera
                // decides between the ok and fail messages.
                val webviewId = param.getInt("webviewId")
                if (CameraManager.closeCamera(webviewId)) {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "removeCamera:ok")
                    })
                } else {
                    callback?.onFail(JSONObject().apply {
                        put("errMsg", "removeCamera:fail")
                    })
                }
            }
            "takePhoto" -> {
                // Taking a photo needs only the camera scope; a denied scope is reported with
                // authDeny and takePhoto is never reached.
                scopeManager.requestScope(arrayOf(permissionCamera)) { granted ->
                    if (granted) {
                        takePhoto(param, callback)
                    } else {
                        callback?.authDeny(cname)
                    }
                }
            }
            "startRecord" -> {
                // Recording needs both the camera and record scopes granted together.
                scopeManager.requestScope(arrayOf(permissionCamera, permissionRecord)) { granted ->
                    if (granted) {
                        startRecord(cname, callback)
                    } else {
                        callback?.authDeny(cname)
                    }
                }
            }
            "stopRecord" -> {
                // There is no scope request here, because stopping only acts on a recording that
                // already passed the scope check.
                stopRecord(param, callback)
            }
            "CameraFrameListenerStart",
            "CameraFrameListenerStop" -> {
                // Ignored
            }
            else -> {
                // Unknown cnames are only logged, and the callback is never called for them.
                FinAppTrace.d(TAG, "invoke event=$event param=$param")
            }
        }
    }

    /**
     * Fails without an error message, in this order: no open camera, CAMERA permission not granted
     * (only checked here, not requested), camera in scan-code mode.
     */
    private fun takePhoto(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasOpenCamera()) {
            callback?.onFail()
            return
        }
        if (!context.isPermissionGranted(Manifest.permission.CAMERA)) {
            callback?.onFail()
            return
        }
        if (CameraManager.proxyCamera.isScanCodeMode()) {
            callback?.onFail()
            return
        }
        // getJSONObject and getString throw if "data" or "quality" is missing, and quality is
        // passed on unchanged.
        val data = param.getJSONObject("data")
        val quality = data.getString("quality")
        CameraManager.proxyCamera.takePhoto(quality, object : CameraController.PhotoCallback {

            override fun onSaved(output: String) {
                val file = File(output)
                val newFile = File(file.parentFile, "tmp_${file.name}")
                file.renameTo(newFile)
                val tempImagePath = "finfile://${newFile.name}"
                mainHandler.post {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "takePhoto:ok")
                        put("tempImagePath", tempImagePath)
                    })
                }
            }

            // Unlike onSaved, the failure is reported directly rather than posted through
            // mainHandler.
            override fun onError(throwable: Throwable) {
                callback?.onFail()
            }
        })
    }

    /**
     * The state checks run before any permission handling, and a request to start while already
     * recording is rejected.
     */
    private fun startRecord(cname: String, callback: ICallback?) {
        if (!CameraManager.hasOpenCamera()) {
            FinAppTrace.trace(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        if (CameraManager.proxyCamera.isScanCodeMode()) {
            FinAppTrace.trace(TAG, "startRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (CameraManager.proxyCamera.isRecording()) {
            FinAppTrace.trace(TAG, "startRecord fail(Already recording)")
            callback?.onFail()
            return
        }
        // Throws ClassCastException if the inherited context is not an Activity.
        val activity = context as Activity
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        // checkPermissions has three outcomes: success starts recording, fail passes its value to
        // unauthorized, and authDeny maps to disableAuthorized. Success is reported right after
        // startRecord() returns.
        checkPermissions(activity, permissions, {
            CameraManager.proxyCamera.startRecord()
            callback?.onSuccess(JSONObject().apply {
                put("errMsg", "startRecord:ok")
            })
        }, fail = {
            callback?.unauthorized(cname, it)
        }, authDeny = {
            callback?.disableAuthorized(cname)
        })
    }

    /**
     * Mirrors the startRecord checks but needs a recording in progress.
     */
    private fun stopRecord(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasOpenCamera()) {
            FinAppTrace.trace(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        if (CameraManager.proxyCamera.isScanCodeMode()) {
            FinAppTrace.trace(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (!CameraManager.proxyCamera.isRecording()) {
            FinAppTrace.trace(TAG, "stopRecord fail(Not recording)")
            callback?.onFail()
            return
        }
        // compress stays false when "data" or "compressed" is missing or not a boolean, because
        // getBoolean throws and the catch swallows it.
        var compress = false
        try {
            compress = param.getJSONObject("data").getBoolean("compressed")
        } catch (e: Throwable) {
            //ignore
        }
        // Takes the final video path and writes its first frame as a JPEG at quality 75. For
        // VID1.mp4 this gives tmp_thumb_VID1.jpg, and the video is then renamed to tmp_VID1.mp4.
        val doneBlock = { output: String ->
            val file = File(output)
            val retriever = MediaMetadataRetriever()
            var stream: FileOutputStream? = null
            try {
                retriever.setDataSource(output)
                // Time 0 is in microseconds; the frame may be null, which ends up in the catch
                // below.
                val thumbnail = retriever.getFrameAtTime(0)
                val thumbName = "tmp_thumb_" + file.name.replace(".mp4", ".jpg")
                val thumbFile = File(file.parentFile, thumbName)
                stream = FileOutputStream(thumbFile)
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                stream.flush()
                // The stream and retriever are released inside the try before the rename. The
                // catch closes the stream again, which is harmless for an already closed
                // FileOutputStream.
                stream.close()
                retriever.closeCompat()
                thumbnail.recycle()
                // The thumbnail name is built from the video's name before the rename, so both
                // share the original base name.
                val tempThumbPath = "finfile://${thumbFile.name}"
                val tempVideoName = "tmp_${file.name}"
                val tempVideo = File(file.parentFile, tempVideoName)
                file.renameTo(tempVideo)
                val tempVideoPath = "finfile://${tempVideo.name}"
                mainHandler.post {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "stopRecord:ok")
                        put("tempThumbPath", tempThumbPath)
                        put("tempVideoPath", tempVideoPath)
                    })
                }
            } catch (e: Exception) {
                // No frame for the thumbnail (a null one), or the thumbnail could not be written
                stream?.close()
                retriever.closeCompat()
                // On any failure the video keeps its original name and the failure is posted to
                // the main thread.
                mainHandler.post { callback?.onFail() }
            }
        }
        CameraManager.proxyCamera.stopRecord(object : CameraController.RecordingCallback {
            override fun onRecordSaved(output: String) {
                // In the compression branch, the source width and height are read only for the log
                // line below.
                if (compress) {
                    val originFile = File(output)

                    //Video metadata
                    val srcRetriever = MediaMetadataRetriever()
                    srcRetriever.setDataSource(originFile.absolutePath)
                    val srcWidth = srcRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val srcHeight = srcRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    srcRetriever.closeCompat()

                    // The compressed copy goes next to the original with a "cps-" prefix, so
                    // doneBlock later yields tmp_cps-VID1.mp4 and tmp_thumb_cps-VID1.jpg.
                    val compressedFile = File(originFile.parentFile, "cps-${originFile.name}")
                    // The encode settings come from EncodeConfig.create on the source file, and
                    // the returned task is kept so it can be cancelled.
                    compressTask = VideoSlimmer.compress(
                        originFile.absolutePath,
                        compressedFile.absolutePath,
                        EncodeConfig.create(originFile.absolutePath),
                        object : VideoSlimmer.Callback {
                            override fun onStart() {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress start")
                            }

                            // Logs size and dimensions before and after. For example, 2 MB from 10
                            // MB prints "[20.00%]".
                            override fun onSuccess(outputFile: File) {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress onSuccess")

                                //Video metadata
                                val destRetriever = MediaMetadataRetriever()
                                destRetriever.setDataSource(outputFile.absolutePath)
                                val dstWidth = destRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                val dstHeight = destRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                destRetriever.closeCompat()

                                FinAppTrace.d(
                                    TAG, "stopRecord compressResult " +
                                            "from(${
                                                Formatter.formatFileSize(
                                                    context,
                                                    originFile.length()
                                                )
                                            }, [$srcWidth x $srcHeight]) " +
                                            "--> " +
                                            "to(${Formatter.formatFileSize(context, compressedFile.length())}, [$dstWidth x $dstHeight]) " +
                                            "[${DecimalFormat("0.00").format(compressedFile.length() * 100f / originFile.length())}%]"
                                )
                                // Hands over compressedFile's path rather than the outputFile
                                // parameter.
                                doneBlock.invoke(compressedFile.absolutePath)
                            }

                            // Reports failure directly; compressTask is not cleared here and the
                            // original recording is kept.
                            override fun onError(throwable: Throwable?) {
                                FinAppTrace.d(
                                    TAG,
                                    "stopRecord VideoSlimmer.compress onError(${throwable?.message ?: "Unknown error"})"
                                )
                                callback?.onFail()
                            }

                            // Progress is not forwarded to the applet.
                            override fun onProgress(percent: Float, taskId: Long) {

                            }

                            // A cancellation, including one started from onDestroy, ends the
                            // request as a failure and drops the handle.
                            override fun onCancel() {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress onCancel")
                                callback?.onFail()
                                compressTask = null
                            }

                            // Deletes the uncompressed original, since the compressed copy is the
                            // file that gets returned, then clears the handle.
                            override fun onComplete(timeCost: Long) {
                                FinAppTrace.d(
                                    TAG,
                                    "stopRecord VideoSlimmer.compress onComplete(timeCost:${timeCost / 1000}s)"
                                )
                                originFile.delete()
                                compressTask = null
                            }
                        })
                } else {
                    // Without compression, the recorder's own output goes straight to doneBlock.
                    doneBlock.invoke(output)
                }
            }
        })
    }

    /**
     * Cancels any running compression with cancel(true) and drops the reference so the job does
     * not outlive this module.
     */
    override fun onDestroy() {
        super.onDestroy()
        compressTask?.apply {
            cancel(true)
            compressTask = null
        }
    }

}
