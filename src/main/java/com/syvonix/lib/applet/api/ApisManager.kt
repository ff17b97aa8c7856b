/*
 * Builds a name-to-API table for the container activity and dispatches each bridge Event to the
 * API registered under its name. ApisManager fills an ApiRegistry in its init, first with built-in
 * classes and then with the host's extension APIs. invokeApi runs the API on the UI thread with a
 * WebViewCallback, while invokeSyncApi answers at once through ApiHandler.handleEvent. The
 * registry remembers each API's latest callback so activity results can be handed back with it.
 * ApiRouter passes the activity lifecycle on to every distinct API.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.callback.WebViewCallback
import com.syvonix.lib.applet.api.camera.CameraModule
import com.syvonix.lib.applet.api.camera.ImageModuleApi
import com.syvonix.lib.applet.api.camera.InnerAudioApi
import com.syvonix.lib.applet.api.camera.InvokeNativeViewApi
import com.syvonix.lib.applet.api.camera.PlaceholderApi
import com.syvonix.lib.applet.api.camera.VideoApi
import com.syvonix.lib.applet.api.camera.VoiceApi
import com.syvonix.lib.applet.api.canvas.CanvasModule
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.ScreenApi
import com.syvonix.lib.applet.api.device.SystemInfoApi
import com.syvonix.lib.applet.api.device.VibrateApi
import com.syvonix.lib.applet.api.file.FileModule
import com.syvonix.lib.applet.api.finstore.FinstoreConfigApi
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi
import com.syvonix.lib.applet.api.miniprogram.AppletManageApi
import com.syvonix.lib.applet.api.miniprogram.AppletNavigateApi
import com.syvonix.lib.applet.api.miniprogram.AuthorizeApi
import com.syvonix.lib.applet.api.miniprogram.ReportApmMonitorApi
import com.syvonix.lib.applet.api.request.DownloadFileApi
import com.syvonix.lib.applet.api.request.RequestApi
import com.syvonix.lib.applet.api.request.TaskAbortApi
import com.syvonix.lib.applet.api.request.UploadFileApi
import com.syvonix.lib.applet.api.sharemenu.ShareMenuApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoApi
import com.syvonix.lib.applet.api.udp.UdpApi
import com.syvonix.lib.applet.api.ui.AlertApi
import com.syvonix.lib.applet.api.ui.DialogApi
import com.syvonix.lib.applet.api.ui.KeyboardApi
import com.syvonix.lib.applet.api.ui.PageEventApi
import com.syvonix.lib.applet.api.ui.PageScrollApi
import com.syvonix.lib.applet.api.ui.TabBarApi
import com.syvonix.lib.applet.api.websocket.WebSocketApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.ipc.IpcBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event

/**
 * Routes the service's bridge calls by API name to the API classes: the built-in ones and the
 * extension APIs the host registered with the client (these win on a shared name). The answer goes
 * back to the service's JS as its callback.
 */
class ApisManager(activity: FinAppHomeActivity, eventListener: OnEventListener) : ApiRouter(activity) {

    init {
        // One listener is shared by every API that needs the applet's config, info, file store or
        // the main-process service.
        val listener = ContainerApiListener(activity)
        // These three are kept in locals because TaskAbortApi is handed the very same instances
        // rather than new ones.
        val requestApi = RequestApi(activity)
        val downloadFileApi = DownloadFileApi(activity, listener)
        val uploadFileApi = UploadFileApi(activity, listener)
        registry.register(
            listOf(
                AccessibilityApi(activity),
                ScreenApi(activity),
                SystemInfoApi(activity),
                VibrateApi(activity),
                AlertApi(activity),
                DialogApi(activity),
                KeyboardApi(activity),
                PageEventApi(activity, eventListener),
                PageScrollApi(activity),
                TabBarApi(activity),
                StorageApi(activity, listener),
                FileModule(activity, listener),
                MenuButtonRectApi(activity),
                ShareMenuApi(activity),
                SuperviseInfoApi(activity),
                UdpApi(activity),
                WebSocketApi(activity),
                AppletManageApi(activity),
                AppletNavigateApi(activity, listener),
                AuthorizeApi(activity),
                ReportApmMonitorApi(activity),
                requestApi,
                downloadFileApi,
                uploadFileApi,
                TaskAbortApi(activity, requestApi, downloadFileApi, uploadFileApi),
                FinstoreConfigApi(activity),
                CameraModule(activity, listener),
                ImageModuleApi(activity, listener),
                InnerAudioApi(activity),
                InvokeNativeViewApi(activity),
                PlaceholderApi(activity),
                VideoApi(activity, listener),
                VoiceApi(activity),
                CanvasModule(activity, listener)
            )
        )
        // Extensions are registered after the built-ins, and register overwrites by name, so any
        // name an extension also lists now maps to the extension.
        registry.register(FinAppClient.extensionApiManager.getRegisteredApis().values)
    }

    /**
     * The web flag is false, so the answer goes through bridge.callback to the service's JS rather
     * than through webCallback.
     */
    fun invokeApi(event: Event, bridge: IBridge) {
        registry.invoke(event, bridge, false)
    }

    /**
     * The answer of a synchronous call; a name no API answers synchronously fails.
     */
    fun invokeSyncApi(event: Event): String? = registry.invokeSync(event)
}

/**
 * The registry of a manager's APIs, which the container's lifecycle reaches.
 */
abstract class ApiRouter internal constructor(activity: FinAppHomeActivity) {

    /**
     * Each router creates its own registry, so ApisManager and WebApisManager keep separate name
     * tables and last callbacks.
     */
    internal val registry = ApiRegistry(activity)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        registry.onActivityResult(requestCode, resultCode, data)

    /**
     * each visits every API once, even one that serves several names.
     */
    fun onCreate() = registry.each { it.onCreate() }

    fun onNewIntent(intent: Intent?) = registry.each { it.onNewIntent(intent) }

    fun onResume() = registry.each { it.onResume() }

    fun onPause() = registry.each { it.onPause() }

    fun onDestroy() = registry.each { it.onDestroy() }
}

/**
 * APIs by name, and the callback of each API's last call (results of activities the API started
 * come back to it with that callback).
 */
internal class ApiRegistry(private val activity: FinAppHomeActivity) {
    /**
     * Re-registering a name replaces its API but keeps the name's place in the map's iteration
     * order.
     */
    private val apis = LinkedHashMap<String, IApi>()
    /**
     * The map is keyed by API, not by name, so an API with several names keeps only the callback
     * of its most recent call, whichever name that call came through.
     */
    private val lastCallbacks = LinkedHashMap<IApi, ICallback>()

    /**
     * An API whose apis() is null adds nothing, and null or blank names are skipped; an API
     * listing "request" and "" is reachable only as "request".
     */
    fun register(list: Collection<IApi>) {
        list.forEach { api ->
            api.apis()?.forEach { name ->
                if (!name.isNullOrBlank()) apis[name] = api
            }
        }
    }

    /**
     * A null or unknown name fails at once on the calling thread with "<name>:fail". A known name
     * runs on the UI thread, and a thrown exception becomes a failure carrying its message.
     */
    fun invoke(event: Event, bridge: IBridge, web: Boolean) {
        val name = event.event
        val api = if (name == null) null else apis[name]
        // startActivityForResult on this callback calls the lambda, which pins this callback again
        // as the API's last one, so it is the one recorded when the activity is started.
        val callback = WebViewCallback(activity, bridge, name, event.callbackId, web) { _, cb ->
            if (api != null) lastCallbacks[api] = cb
        }
        if (api == null) {
            FinAppTrace.d("ApisManager", "no api serves $name")
            callback.onFail()
            return
        }
        // The callback is recorded before the API runs, so a result from an activity the API
        // starts during this call can find it.
        lastCallbacks[api] = callback
        // runOnUiThread runs the action at once on the UI thread, otherwise it posts it; in the
        // posted case invoke returns before the API has run.
        activity.runOnUiThread {
            try {
                api.invoke(name, event.param, callback)
            } catch (e: Exception) {
                FinAppTrace.e("ApisManager", "invoke $name failed: $e")
                // With a null exception message, apiFail yields just "<name>:fail".
                callback.onFail(apiFail(name, e.message))
            }
        }
    }

    fun invokeSync(event: Event): String? {
        val name = event.event
        val api = if (name == null) null else apis[name]
        // Only ApiHandler subclasses answer here. A missing API, an API that is not an ApiHandler,
        // or handleEvent returning null (the invokeSync default) all give a failure; for example,
        // an unknown "getFooSync" returns {"errMsg":"getFooSync:fail"}.
        return (api as? ApiHandler)?.handleEvent(name, event.param) ?: apiFailString(name)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The entries are copied first, so an API that makes a new call while handling the result
        // cannot disturb the iteration. Every API with a recorded callback sees every result,
        // whatever the request code.
        lastCallbacks.entries.toList().forEach { (api, callback) ->
            api.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    fun each(action: (IApi) -> Unit) {
        // distinct is needed because one API is stored once per name; without it, lifecycle
        // methods would run once for each name.
        apis.values.distinct().forEach(action)
    }
}

/**
 * The running applet as the API classes see it.
 */
internal class ContainerApiListener(private val activity: FinAppHomeActivity) : ApiListener {

    override fun getAppConfig(): AppConfig = activity.mAppConfig

    override fun getAppInfo(): FinAppInfo = activity.mFinAppInfo

    /**
     * The file store is the same AppConfig object as getAppConfig.
     */
    override fun getFileStore(): AppConfig = activity.mAppConfig

    override fun withService(name: String, action: (IpcBridge) -> Unit) {
        // The name and the action are forwarded unchanged to the activity's invokeAidlServerApi.
        activity.invokeAidlServerApi(name, action)
    }
}
