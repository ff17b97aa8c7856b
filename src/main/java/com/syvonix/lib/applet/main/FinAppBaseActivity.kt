/*
 * Hosts an applet page and lets calls from other processes reach it. Incoming calls arrive on
 * MainProcessApiStub, whose runIfSameActivity check passes a call only when the caller's pid,
 * task, activity class name and appId all match this activity. Matching calls are forwarded to the
 * abstract hooks, which subclasses implement, and are often moved onto the UI thread first. Each
 * AppletCallback is wrapped in a ValueCallback or FinCallback so the hook's result flows back to
 * the caller. JSON applet info is decoded with the shared Gson, and mFinAppInfo must be set before
 * any identity check or domain sync runs.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap
import android.os.Process
import android.webkit.ValueCallback
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.ipc.AppletProcess
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.AppletProcessApi
import com.syvonix.lib.applet.ipc.IpcBridge
import com.syvonix.lib.applet.ipc.PictureCallback
import com.syvonix.lib.applet.ipc.ServerApiService
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * The applet activity as the main process sees it: it serves AppletProcessApi through
 * MainProcessApiStub and reaches the main process's IpcBridge through invokeAidlServerApi.
 * FinAppHomeActivity is the container.
 */
abstract class FinAppBaseActivity : BaseActivity() {

    /**
     * A single Gson instance, shared by the stub methods that turn FinAppInfo JSON strings into
     * objects.
     */
    val mGson = Gson()

    /**
     * Declared lateinit, so reading it before assignment throws; mAppId, finStoreConfig,
     * runIfSameActivity and syncDomainCrts all read it.
     */
    lateinit var mFinAppInfo: FinAppInfo

    lateinit var mFinAppConfig: FinAppConfig

    /**
     * A null appId becomes an empty string here, so callers always receive a non-null value.
     */
    val mAppId: String
        get() = mFinAppInfo.appId.orEmpty()

    val appId: String
        get() = mAppId

    val finStoreConfig: FinStoreConfig
        get() = mFinAppInfo.finStoreConfig

    /**
     * Gives the runtime subclass's fully qualified name, so each concrete activity matches only
     * AppletProcess records that carry its own class name.
     */
    val activityName: String
        get() = javaClass.name

    /**
     * Runs the action with the main process's IpcBridge on the calling thread. The applet runs in
     * the main process here, so the bridge is ServerApiService's own; an action that throws is
     * traced and gives null.
     */
    fun <T> invokeAidlServerApi(name: String, action: IpcBridge.() -> T): T? {
        // Only Exception is caught, so Errors still propagate. A null result can mean either a
        // failure or an action that itself returned null.
        return try {
            ServerApiService.bridge.action()
        } catch (e: Exception) {
            FinAppTrace.e("FinAppBaseActivity", "invokeAidlServerApi $name failed: ${e.message}")
            null
        }
    }

    /**
     * Called by requestSyncApp with no identity check, on the thread that invoked the stub.
     */
    abstract fun syncApp()

    abstract fun onDownloadAppletFailure(retry: Boolean)

    abstract fun onDownloadAppletSuccess(appInfo: FinAppInfo, retry: Boolean)

    abstract fun onGetAppletInfoSuccess(appInfo: FinAppInfo, forced: Boolean, isCached: Boolean)

    abstract fun onGetAppletInfoFailure(forced: Boolean, title: String, message: String)

    /**
     * The stub calls this on the UI thread, and the subclass must deliver its string to the
     * callback to answer the caller.
     */
    abstract fun receiveValue(callback: ValueCallback<String>)

    abstract fun capturePicture(): Bitmap?

    abstract fun onNavigateBackApp(targetAppId: String?)

    abstract fun serviceSubscribeCallbackHandler(eventName: String?, params: String?, callbackId: Int, callback: ValueCallback<String>)

    abstract fun webSubscribeCallbackHandler(eventName: String?, params: String?, callbackId: Int, callback: ValueCallback<String>)

    abstract fun onSubpackagesLoad(appInfo: FinAppInfo)

    /**
     * 小程序页面（Activity）的AIDL接口实现类
     */
    inner class MainProcessApiStub : AppletProcessApi.Stub() {
        /**
         * 仅当进程的pid、TaskId、ActivityName、AppId与当前Activity一致时才执行
         */
        private fun runIfSameActivity(process: AppletProcess, runnable: () -> Unit) {
            // If any of the four fields differs, the call is dropped silently and the caller's
            // callback is never invoked.
            if (process.pid == Process.myPid()
                && process.taskId == taskId
                && process.activityName == activityName
                && process.appId == appId) {
                runnable.invoke()
            }
        }

        // Unlike most other entry points, this one is not filtered, so every activity serving the
        // stub syncs.
        override fun requestSyncApp() {
            syncApp()
        }

        override fun downloadAppletFailure(finAppProcess: AppletProcess, retry: Boolean) {
            runIfSameActivity(finAppProcess) {
                onDownloadAppletFailure(retry)
            }
        }

        override fun getAppletInfoSuccess(finAppProcess: AppletProcess, appInfo: String, forced: Boolean, isCached: Boolean) {
            runIfSameActivity(finAppProcess) {
                // Parsing happens inside the identity check but not on the UI thread. Malformed
                // JSON throws JsonSyntaxException out of this stub method.
                val appInfoObj = mGson.fromJson(appInfo, FinAppInfo::class.java)
                onGetAppletInfoSuccess(appInfoObj, forced, isCached)
            }
        }

        override fun getAppletInfoFailure(finAppProcess: AppletProcess, forced: Boolean, title: String, message: String) {
            runIfSameActivity(finAppProcess) {
                onGetAppletInfoFailure(forced, title, message)
            }
        }

        override fun receiveValue(finAppProcess: AppletProcess, callback: AppletCallback) {
            // The action keeps the caller's callback so the value can be sent back once the
            // UI-thread work finishes.
            val receiveValueAction = ReceiveValueAction(callback)
            runIfSameActivity(finAppProcess, receiveValueAction)
        }

        private inner class ReceiveValueAction(private val callback: AppletCallback) : () -> Unit {

            override fun invoke() {
                // The reply is asynchronous: the stub method returns before the subclass produces
                // a value.
                runOnUiThread {
                    this@FinAppBaseActivity.receiveValue(ReceiveValueCallback())
                }
            }

            private inner class ReceiveValueCallback : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    // A null value is passed through unchanged to the caller.
                    callback.onSuccess(value)
                }

            }
        }

        override fun requestCapturePicture(finAppProcess: AppletProcess, callback: PictureCallback) {
            runIfSameActivity(finAppProcess) {
                runOnUiThread {
                    // capturePicture runs on the UI thread, and a null Bitmap is passed to the
                    // caller as it is.
                    callback.onResult(capturePicture())
                }
            }
        }

        override fun syncDomainCrts(organId: String, domainCrts: MutableList<Any?>) {
            // Logging happens before the groupId filter, so calls for other organisations are
            // logged too.
            FinAppTrace.d("FinAppBaseActivity", "syncDomainCrts $organId, ${mFinAppInfo.groupId}, \r\n $domainCrts")
            // This check uses the organisation id instead of the process identity, so any activity
            // whose groupId matches updates the shared DomainCrtCache.
            if (organId == mFinAppInfo.groupId) {
                // Elements that are not DomainCrt are dropped; for example, [crt, null, "x"]
                // becomes [crt].
                val list = domainCrts.mapNotNull {
                    it as? DomainCrt
                }
                DomainCrtCache.updateDomainCrts(list)
            }
        }


        // Answered without any identity check.
        override fun getPid(): Int {
            return Process.myPid()
        }

        override fun navigateBack(finAppProcess: AppletProcess, targetAppId: String?) {
            runIfSameActivity(finAppProcess) {
                onNavigateBackApp(targetAppId)
            }
        }

        override fun serviceSubscribe(finAppProcess: AppletProcess, eventName: String?, params: String?, callbackId: Int, callback: AppletCallback) {
            runIfSameActivity(finAppProcess) {
                runOnUiThread {
                    // Adapts the caller's AppletCallback to the ValueCallback the subclass hook
                    // expects.
                    serviceSubscribeCallbackHandler(eventName, params, callbackId, object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            callback.onSuccess(value)
                        }
                    })
                }
            }
        }

        override fun mainProcessCall(finAppProcess: AppletProcess, name: String, params: String?, callback: AppletCallback?) {
            runIfSameActivity(finAppProcess) {
                runOnUiThread {
                    val dispatcher = FinAppProcessClient.mainProcessCallHandler
                    // When no handler is registered, nothing runs and the caller's callback never
                    // fires.
                    if (null != dispatcher) {
                        dispatcher.onMainProcessCall(name, params, object : FinCallback<String> {
                            override fun onSuccess(value: String?) {
                                callback?.onSuccess(value)
                            }

                            override fun onError(code: Int, title: String?) {
                                callback?.onError(code, title)
                            }

                            // Progress updates are discarded and not forwarded to the caller.
                            override fun onProgress(progress: Int, title: String?) {

                            }

                        })
                    }
                }
            }
        }

        override fun webSubscribe(finAppProcess: AppletProcess, eventName: String?, params: String?, callbackId: Int, callback: AppletCallback) {
            runIfSameActivity(finAppProcess) {
                runOnUiThread {
                    webSubscribeCallbackHandler(eventName, params, callbackId, object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            callback.onSuccess(value)
                        }
                    })
                }
            }
        }

        override fun requestMoveTaskToBack(finAppProcess: AppletProcess) {
            runIfSameActivity(finAppProcess) {
                // Passing true moves the whole task back even when this activity is not the task's
                // root.
                moveTaskToBack(true)
            }
        }

        override fun subpackagesLoad(finAppProcess: AppletProcess, appInfo: String) {
            runIfSameActivity(finAppProcess) {
                // Decoded the same way as in getAppletInfoSuccess, with the same exposure to
                // malformed JSON.
                val info = mGson.fromJson(appInfo, FinAppInfo::class.java)
                onSubpackagesLoad(info)
            }
        }

        override fun downloadAppletSuccess(finAppProcess: AppletProcess, appInfo: String, retry: Boolean) {
            runIfSameActivity(finAppProcess) {
                val info = mGson.fromJson(appInfo, FinAppInfo::class.java)
                onDownloadAppletSuccess(info, retry)
            }
        }
    }
}
