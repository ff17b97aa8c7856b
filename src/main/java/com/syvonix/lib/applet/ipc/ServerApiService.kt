/*
 * Answers the IpcBridge calls that applet activities make of the main process. Page-show,
 * page-hide, APM and crash reports go to eventRecorder, with each null text turned into "".
 * Subpackage downloads and host calls are handed to FinAppManager or the host's handler, and each
 * FinCallback result is passed on to the caller's IpcCallback. Navigation calls start another
 * applet through FinAppManager. A single Bridge lives in the companion; onBind returns it, and
 * in-process code can call it directly.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * The main process's side of IpcBridge: what applet activities ask of the main process (reports,
 * subpackage downloads, calls to the host). Bound as a service across processes; the applet runs
 * in this process here, so activities call [bridge] directly.
 */
class ServerApiService : Service() {

    /**
     * Every bind gets the same shared Bridge, so all bound clients see the same state, including
     * the transition animation map.
     */
    override fun onBind(intent: Intent?): IBinder = bridge

    companion object {
        private const val TAG = "ServerApiService"

        @JvmField
        val bridge: IpcBridge.Stub = Bridge()
    }

    private class Bridge : IpcBridge.Stub() {

        /**
         * The same fade in and fade out animations are used for both directions. Keys name the
         * transition ("toFront..." for coming forward, "toBack..." for going back), and values are
         * framework animation resource ids.
         */
        private val activityTransitionAnim = HashMap<Any?, Any?>().apply {
            put("toFrontEnterAnim", android.R.anim.fade_in)
            put("toFrontExitAnim", android.R.anim.fade_out)
            put("toBackEnterAnim", android.R.anim.fade_in)
            put("toBackExitAnim", android.R.anim.fade_out)
        }

        /**
         * The message is only traced; nothing else is done with it.
         */
        override fun sendMessage(message: String?) {
            FinAppTrace.d(TAG, "sendMessage $message")
        }

        /**
         * Hands out the shared map itself, so any change a caller makes is seen by every later
         * caller.
         */
        override fun getActivityTransitionAnim(): MutableMap<Any?, Any?> = activityTransitionAnim

        override fun recordPageShow(
            appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
            groupId: String?, apiServer: String?, pageId: String?, pagePath: String?, timestamp: Long
        ) {
            // Each nullable text becomes "", so eventRecorder always gets non-null strings.
            // Sequence, gray flag and timestamp pass through unchanged.
            eventRecorder.recordPageShow(
                appId.orEmpty(), appVersion.orEmpty(), sequence, isGrayVersion, frameworkVersion.orEmpty(),
                groupId.orEmpty(), apiServer.orEmpty(), pageId.orEmpty(), pagePath.orEmpty(), timestamp
            )
        }

        override fun recordPageHide(
            appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
            groupId: String?, apiServer: String?, pageId: String?, pagePath: String?, timestamp: Long
        ) {
            eventRecorder.recordPageHide(
                appId.orEmpty(), appVersion.orEmpty(), sequence, isGrayVersion, frameworkVersion.orEmpty(),
                groupId.orEmpty(), apiServer.orEmpty(), pageId.orEmpty(), pagePath.orEmpty(), timestamp
            )
        }

        override fun recordApmMonitorEvent(
            appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
            groupId: String?, apiServer: String?, eventType: String?, eventName: String?, timestamp: Long, payload: String?
        ) {
            // An APM monitor event is recorded as a custom event. eventType and eventName become
            // its type and name, and a null payload becomes "".
            eventRecorder.recordCustomEvent(
                appId.orEmpty(), appVersion.orEmpty(), sequence, isGrayVersion, frameworkVersion.orEmpty(),
                groupId.orEmpty(), apiServer.orEmpty(), eventType.orEmpty(), eventName.orEmpty(), timestamp, payload.orEmpty()
            )
        }

        override fun recordSandboxCrashEvent(
            appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
            groupId: String?, apiServer: String?, stackTrace: String?, timestamp: Long
        ) {
            // The crash's stack trace is recorded as given, or as "" when null.
            eventRecorder.recordSandboxCrashEvent(
                appId.orEmpty(), appVersion.orEmpty(), sequence, isGrayVersion, frameworkVersion.orEmpty(),
                groupId.orEmpty(), apiServer.orEmpty(), stackTrace.orEmpty(), timestamp
            )
        }

        /** Downloads a subpackage through the applet's store; the result is the file's path. */
        override fun download(appInfo: String?, pack: String?, callback: IpcCallback?) {
            val manager = FinAppClient.finAppManager
            // Gson returns null for a null JSON string, so missing arguments reach the check below
            // instead of throwing here.
            val info = gSon.fromJson(appInfo, FinAppInfo::class.java)
            val subpackage = gSon.fromJson(pack, Package::class.java)
            // A missing manager or missing arguments end the call with code -1 before any download
            // starts.
            if (manager == null || info == null || subpackage == null) {
                callback?.onError(-1, "download subpackage: no applet manager or bad arguments")
                return
            }
            // On success the caller gets the downloaded file's absolute path, or null if no file
            // came back. Errors keep their code and text.
            manager.downloadSubpackage(info, subpackage, object : FinCallback<File> {
                override fun onSuccess(result: File?) {
                    callback?.onSuccess(result?.absolutePath)
                }

                override fun onError(code: Int, error: String?) {
                    callback?.onError(code, error)
                }

                // Progress is not forwarded; the IpcCallback only hears the final result.
                override fun onProgress(status: Int, info: String?) {
                }
            })
        }

        /** Hands the call to the host's handler (FinAppProcessClient's, as both sides share this process). */
        override fun callInMainProcess(name: String?, params: String?, callback: IpcCallback?) {
            // The host may never have set a handler, so it is read once and checked.
            val handler = FinAppProcessClient.mainProcessCallHandler
            if (handler == null) {
                // The error text names the call, so the caller can tell which call had no handler.
                callback?.onError(-1, "no handler for $name")
                return
            }
            // A null name is passed as "". The host's String result is handed over unchanged.
            handler.onMainProcessCall(name.orEmpty(), params, object : FinCallback<String> {
                override fun onSuccess(result: String?) {
                    callback?.onSuccess(result)
                }

                override fun onError(code: Int, error: String?) {
                    callback?.onError(code, error)
                }

                override fun onProgress(status: Int, info: String?) {
                }
            })
        }

        /** Opens another applet (navigateToMiniProgram), from this applet's store. */
        override fun navigateToApp(appId: String?, startParams: String?, fromAppId: String?) {
            // With no application context yet, nothing is started and the caller gets no answer.
            val context = FinAppClient.application ?: return
            // startParams arrives as JSON and is parsed by startParamsOf; null JSON means no start
            // params.
            FinAppClient.finAppManager?.startApp(context, appId.orEmpty(), null, startParamsOf(startParams), fromAppId)
        }

        override fun navigateToAppWithServer(apiServer: String?, appId: String?, startParams: String?, fromAppId: String?) {
            val context = FinAppClient.application ?: return
            FinAppClient.finAppManager?.startApp(context, apiServer.orEmpty(), appId.orEmpty(), null, startParamsOf(startParams), fromAppId)
        }

        /**
         * Back to the applet that opened appId (navigateBackMiniProgram): it is opened again with
         * appId and its extraData as referrer info.
         */
        override fun navigateBack(appId: String?, extraData: String?, fromAppId: String?) {
            val context = FinAppClient.application ?: return
            // Without the opener's id there is no applet to go back to, so the call ends here.
            if (fromAppId.isNullOrBlank()) return
            // Example: appId "b" with extraData "{\"k\":1}" gives
            // {"appId":"b","extraData":{"k":1}}. A null extraData parses as "{}", and text that
            // fails to parse is replaced by an empty object.
            val referrerInfo = JsonObject().apply {
                addProperty("appId", appId)
                add("extraData", try {
                    JsonParser.parseString(extraData ?: "{}")
                } catch (e: Exception) {
                    JsonObject()
                })
            }
            // The opener is started again with only referrerInfo set in its StartParams. No
            // fromAppId is passed on for this start.
            FinAppClient.finAppManager?.startApp(context, fromAppId, null, FinAppInfo.StartParams(null, null, null, referrerInfo), null)
        }

        /** Opens the applet that the info of a launch link names. */
        override fun openApp(appId: String?, info: String?) {
            val context = FinAppClient.application ?: return
            // The launch link's info is wrapped in a StartAppletDecryptRequest. A null appId
            // becomes "".
            FinAppClient.finAppManager?.startApplet(context, StartAppletDecryptRequest(info.orEmpty()), false, appId.orEmpty())
        }

        /**
         * Null JSON gives null params. Otherwise the JSON is mapped onto FinAppInfo.StartParams by
         * Gson.
         */
        private fun startParamsOf(json: String?): FinAppInfo.StartParams? =
            json?.let { gSon.fromJson(it, FinAppInfo.StartParams::class.java) }
    }
}
