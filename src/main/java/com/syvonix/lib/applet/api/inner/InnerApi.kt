/*
 * Exposes a single bridge event, invokeMiniProgramAPI, and routes each call by the "name" field of
 * its parameters. Built-in names go to private methods that check the "arg" object, reshape it and
 * pass it to one of six module handlers, or act on the FinAppHomeActivity directly. Any other name
 * goes to the delegate plugin that declared it, through a WrappedCallback that rewrites errMsg so
 * results read as coming from invokeMiniProgramAPI. Lifecycle calls and activity results are
 * passed on to every delegate, and activity results carrying the image request codes also reach
 * the image module.
 */
package com.syvonix.lib.applet.api.inner

import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.callback.WebViewCallback
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.camera.ImageModuleHandler
import com.syvonix.lib.applet.api.camera.REQ_CODE_CHOOSE_IMAGE
import com.syvonix.lib.applet.api.camera.REQ_CODE_TAKE_PHOTO
import com.syvonix.lib.applet.api.request.DownloadModuleHandler
import com.syvonix.lib.applet.api.request.RequestModuleHandler
import com.syvonix.lib.applet.api.miniprogram.AppletNavigateModuleHandler
import com.syvonix.lib.applet.api.storage.StorageModuleHandler
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.WebViewBridge
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity and the delegate list are held for the object's whole life; apiListener is not
 * stored and is only passed to the handlers whose constructors take it.
 */
class InnerApi(private val activity: FinAppHomeActivity, private val delegatePlugins: List<IApi>, apiListener: ApiListener) : ApiHandler(activity) {
    /**
     * Each handler is built the first time its getter below is read, so a session that never uses
     * storage never constructs StorageModuleHandler. The file and storage handlers also receive
     * this InnerApi itself.
     */
    private val fileModuleHandlerLazy = lazy { FileModuleHandler(activity, this, apiListener) }
    private val downloadModuleHandlerLazy = lazy { DownloadModuleHandler(activity, apiListener) }
    private val imageModuleHandlerLazy = lazy { ImageModuleHandler(activity, apiListener) }
    private val appletNavigateModuleHandlerLazy = lazy { AppletNavigateModuleHandler(activity, apiListener) }
    private val storageModuleHandlerLazy = lazy { StorageModuleHandler(activity, this, apiListener) }
    private val requestModuleHandlerLazy = lazy { RequestModuleHandler(activity) }

    /**
     * Maps each API name declared by a delegate to that delegate; it is filled once in init and
     * only read afterwards.
     */
    private val apiMap = mutableMapOf<String, IApi>()

    private val appletNavigateModuleHandler get() = appletNavigateModuleHandlerLazy.value
    private val imageModuleHandler get() = imageModuleHandlerLazy.value
    private val downloadModuleHandler get() = downloadModuleHandlerLazy.value
    private val fileModuleHandler get() = fileModuleHandlerLazy.value
    private val requestModuleHandler get() = requestModuleHandlerLazy.value
    private val storageModuleHandler get() = storageModuleHandlerLazy.value

    init {
        // Delegates are walked in list order, so when two declare the same name the later one
        // overwrites the earlier entry and receives those calls.
        delegatePlugins.forEach { delegate ->
            delegate.apis().forEach { apiName ->
                apiMap["$apiName"] = delegate
            }
        }
    }

    /**
     * Every inner API travels under this one event name, with the real API carried in param's
     * "name".
     */
    override fun apis(): Array<String> {
        return arrayOf("invokeMiniProgramAPI")
    }

    /**
     * Any other event is ignored and the callback is never called, so the caller gets neither
     * success nor failure.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "invokeMiniProgramAPI" -> dispatchApi(event, param, callback)
        }
    }

    /**
     * No synchronous events are supported; every event yields null.
     */
    override fun handleEvent(event: String?, param: JSONObject?): String? {
        return null
    }

    /**
     * Image results are routed only for the image module's request codes. Every delegate still sees
     * every result, including those two, and filters for itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // 图片模块自己发起的请求结果
        if (requestCode == REQ_CODE_CHOOSE_IMAGE
                || requestCode == REQ_CODE_TAKE_PHOTO) {
            imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
        }
        // Delegates are told after the image module, in list order, whether or not the request
        // code was an image one.
        delegatePlugins.forEach {
            it.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    /**
     * Only delegates get lifecycle calls; none of the built-in module handlers are told about
     * them.
     */
    override fun onCreate() {
        delegatePlugins.forEach { it.onCreate() }
    }

    override fun onNewIntent(intent: Intent?) {
        delegatePlugins.forEach { it.onNewIntent(intent) }
    }

    override fun onPause() {
        delegatePlugins.forEach { it.onPause() }
    }

    override fun onResume() {
        delegatePlugins.forEach { it.onResume() }
    }

    override fun onDestroy() {
        delegatePlugins.forEach { it.onDestroy() }
    }

    private fun dispatchApi(event: String, param: JSONObject, callback: ICallback) {
        // An empty param object fails at once; a non-empty one without a usable name is caught by
        // the next check.
        if (param.length() < 1) {
            callback.onFail()
            return
        }

        // optString gives an empty string for a missing key, so a missing, empty or
        // whitespace-only name all fail here.
        val name = param.optString("name")
        if (name.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // Built-in names are matched first, so a delegate that declares one of them, for example
        // "request", never receives it through this path.
        when (name) {
            "navigateTo" -> navigateTo(param, callback)
            "navigateBack" -> navigateBack(param, callback)
            "redirectTo" -> redirectTo(param, callback)
            "switchTab" -> switchTab(param, callback)
            "reLaunch" -> reLaunch(param, callback)
            "getEnv" -> getEnv(callback)
            "postMessage" -> postMessage(param, callback)
            "getAppletInfo" -> getAppletInfo(callback)
            "downloadFile" -> downloadFile(event, param, callback)
            "openDocument" -> openDocument(param, callback)
            "chooseImage" -> chooseImage(param, callback)
            "getLocalImgData" -> getLocalImgData(param, callback)
            "close", "exitMiniProgram" -> close(callback)
            "navigateToMiniProgram" -> navigateToMiniProgram(param, callback)
            "navigateBackMiniProgram" -> navigateBackMiniProgram(param, callback)
            "canGoBack" -> canGoBack(param, callback)
            "canNavigateBack" -> canNavigateBack(param, callback)
            "setNavigationBarTitle" -> setNavigationBarTitle(param, callback)
            "setStorage" -> setStorage(param, callback)
            "getStorageInfo" -> getStorageInfo(callback)
            "getStorage" -> getStorage(param, callback)
            "removeStorage" -> removeStorage(param, callback)
            "clearStorage" -> clearStorage(callback)
            "request" -> request(param, callback)
            else -> {
                // A delegate receives the API name as its event and the whole param, including
                // "name" and "arg". A name that neither side knows fails with no result object.
                if (apiMap.keys.contains(name)) {
                    apiMap[name]?.invoke(name, param, WrappedCallback(callback, name))
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * The five page navigation methods differ only in the event name they hand to handlePageEvent.
     */
    private fun navigateTo(param: JSONObject, callback: ICallback) {
        handlePageEvent("navigateTo", param, callback)
    }

    private fun navigateBack(param: JSONObject, callback: ICallback) {
        handlePageEvent("navigateBack", param, callback)
    }

    private fun redirectTo(param: JSONObject, callback: ICallback) {
        handlePageEvent("redirectTo", param, callback)
    }

    private fun switchTab(param: JSONObject, callback: ICallback) {
        handlePageEvent("switchTab", param, callback)
    }

    private fun reLaunch(param: JSONObject, callback: ICallback) {
        handlePageEvent("reLaunch", param, callback)
    }

    /**
     * Always answers {"miniprogram": true}; the catch only covers a failing put.
     */
    private fun getEnv(callback: ICallback) {
        try {
            val result = JSONObject()
            result.put("miniprogram", true)
            callback.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun postMessage(param: JSONObject, callback: ICallback) {
        // The page id comes from the WebViewBridge when the callback is a WebViewCallback with
        // such a bridge; otherwise 0 is used.
        val pageId = (callback.let { it as? WebViewCallback }?.getBridge() as? WebViewBridge)?.getPageId() ?: 0
        val arg = param.optString("arg")
        var json: JSONObject? = null
        try {
            // A parse failure is only logged; json stays null, which selects quoting below.
            json = JSONObject(arg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Text that parses as a JSON object is forwarded as is; anything else is sent as a JSON
        // string literal, e.g. hello becomes "hello" (inner quotes and backslashes escaped).
        val message = if (json == null) {
            JSONObject.quote(arg)
        } else {
            arg
        }
        // Success is reported as soon as the message is handed to the activity, without waiting
        // for any subscriber to handle it.
        activity.notifyServiceSubscribeHandler("onBindMessage", message, pageId)
        callback.onSuccess(null)
    }

    /**
     * Missing string fields become empty strings so every key is always present; "path" is the
     * current page's path, or empty when there is no page.
     */
    private fun getAppletInfo(callback: ICallback) {
        val appInfo = activity.mFinAppInfo
        try {
            val result = JSONObject()
            result.put("appId", appInfo.appId ?: "")
            result.put("appTitle", appInfo.appTitle ?: "")
            result.put("appAvatar", appInfo.appAvatar ?: "")
            result.put("appDescription", appInfo.appDescription ?: "")
            result.put("appThumbnail", appInfo.appThumbnail ?: "")
            result.put("userId", appInfo.userId ?: "")
            result.put("path", activity.currentPage?.pagePath ?: "")
            callback.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * The event passed on is the dispatch event, invokeMiniProgramAPI. The header is read with
     * optString, so a header object is forwarded as its JSON text and a missing one as an empty
     * string.
     */
    private fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val params = JSONObject()
            params.put("url", arg.optString("url"))
            params.put("header", arg.optString("header"))
            downloadModuleHandler.download(event, params, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Only filePath and fileType are forwarded to the file handler's openDocument.
     */
    private fun openDocument(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val params = JSONObject()
            // Missing keys are sent as empty strings rather than omitted.
            params.put("filePath", arg.optString("filePath"))
            params.put("fileType", arg.optString("fileType"))
            fileModuleHandler.openDocument(params, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * count falls back to 0 when absent. sizeType and sourceType are kept only when they are JSON
     * arrays, because putting null removes the key, so the image handler sees them as absent.
     */
    private fun chooseImage(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerApi", "chooseImage param=$param")
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val params = JSONObject()
            params.put("count", arg.optInt("count"))
            params.put("sizeType", arg.optJSONArray("sizeType"))
            params.put("sourceType", arg.optJSONArray("sourceType"))
            imageModuleHandler.chooseImage("invokeMiniProgramAPI", params, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun getLocalImgData(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val params = JSONObject()
            // Only "path" is forwarded; a missing one becomes an empty string.
            params.put("path", arg.optString("path"))
            imageModuleHandler.getImageInfo(params, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * arg must be an object, but the whole param, not just arg, is handed to the navigate handler.
     */
    private fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Goes to the mini-program handler's navigateBack, not to the page navigateBack handled by
     * handlePageEvent; the whole param is forwarded as well.
     */
    private fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            appletNavigateModuleHandler.navigateBack(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Reports whether the current page has its HTML web layout active, and false when there is no
     * current page.
     */
    private fun canGoBack(param: JSONObject, callback: ICallback) {
        val canGoBack = activity.currentPage?.isHtmlWebLayoutActive() ?: false
        val result = JSONObject()
        result.put("canGoBack", canGoBack)
        callback.onSuccess(result)
    }

    private fun canNavigateBack(param: JSONObject, callback: ICallback) {
        // The answer comes entirely from the activity's own page back check.
        val canGoBack = activity.canPageGoBack()
        val result = JSONObject()
        result.put("canNavigateBack", canGoBack)
        callback.onSuccess(result)
    }

    private fun setNavigationBarTitle(param: JSONObject, callback: ICallback) {
        // The whole param, including "name", is serialized and handed to the activity; arg is
        // neither extracted nor checked here.
        activity.onPageEvent("setNavigationBarTitle", param.toString(), callback)
    }

    /**
     * The storage methods pass only the unwrapped arg with the fixed event name; a missing arg
     * fails before the storage handler is built or used.
     */
    private fun setStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        storageModuleHandler.setStorage("invokeMiniProgramAPI", arg, callback)
    }

    private fun getStorageInfo(callback: ICallback) {
        storageModuleHandler.getStorageInfo("invokeMiniProgramAPI", callback)
    }

    private fun getStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        storageModuleHandler.getStorage("invokeMiniProgramAPI", arg, callback)
    }

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        storageModuleHandler.removeStorage("invokeMiniProgramAPI", arg, callback)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage("invokeMiniProgramAPI", callback)
    }

    /**
     * As with storage, only arg is forwarded, and RequestModuleHandler is created on the first
     * request.
     */
    private fun request(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        requestModuleHandler.request("invokeMiniProgramAPI", arg, callback)
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background instead of finishing the
     * activity, and success is reported straight after.
     */
    private fun close(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        activity.moveTaskToBack(true)
        callback.onSuccess(null)
    }

    /**
     * Rewrites arg's "url" so its path names an .html page. For example, "/pages/index?id=1" loses
     * the leading slash, gives path "pages/index" and rest "?id=1", and becomes
     * "pages/index.html?id=1". navigateBack skips the rewrite and forwards its arg, such as a
     * delta, unchanged.
     */
    private fun handlePageEvent(event: String, param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        var path: String?
        var rest: String?
        if (event != "navigateBack") {
            // 将 url 的路径部分补全为 .html 页面，参数部分保持不变
            val urlArg = arg.optString("url")
            FinAppTrace.d("InnerApi", "onPageEvent url : $urlArg")
            if (urlArg.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // 去掉路径开头的"/"
            val url = urlArg.removePrefix("/")
            // For a relative string like this, encodedPath is the text before any "?" or "#", so
            // "pages/a#top" yields path "pages/a" and rest "#top".
            val uri = Uri.parse(url)
            // 路径开始的部分
            path = uri.encodedPath
            FinAppTrace.d("InnerApi", "onPageEvent path : $path")
            if (path.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // 路径后面的部分
            rest = url.removePrefix(path)
            FinAppTrace.d("InnerApi", "onPageEvent rest : $rest")
            // A path that already ends in .html is kept, so "pages/a.html?x=1" comes out
            // unchanged.
            val pageName = if (path.endsWith(".html")) path else "$path.html"
            try {
                arg.put("url", "$pageName$rest")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Only arg, not the whole param, is serialized for the activity.
        activity.handleWebPageEvent(callback, event, arg.toString())
    }

    /**
     * Wraps a delegate's callback so every outcome carries an errMsg under the
     * invokeMiniProgramAPI name. Activity launches pass straight through.
     */
    class WrappedCallback(private val callback: ICallback, private val apiName: String) : ICallback {

        /**
         * Changes res in place when it is given. A null result on success becomes
         * {"errMsg":"invokeMiniProgramAPI:ok"}. A delegate for "myApi" reporting "myApi:fail
         * denied" becomes "invokeMiniProgramAPI:fail denied". replace changes every occurrence of
         * the API name.
         */
        private fun assembleResult(res: JSONObject?, apiName: String, suffix: String): JSONObject {
            val param = res ?: JSONObject()
            try {
                if (!param.has("errMsg")) {
                    param.put("errMsg", String.format("%s:%s", "invokeMiniProgramAPI", suffix))
                } else {
                    val errMsg = param.getString("errMsg")
                    param.put("errMsg", errMsg.replace(apiName, "invokeMiniProgramAPI"))
                }
            } catch (e: JSONException) {
                // On a JSONException the error is only logged, and param is returned with whatever
                // errMsg it already had.
                FinAppTrace.e("Api", "assemble result exception!")
            }
            return param
        }

        override fun onSuccess(res: JSONObject?) {
            callback.onSuccess(assembleResult(res, apiName, "ok"))
        }

        /**
         * The no-argument variants go through the JSONObject overloads, so they also get an
         * errMsg, ending "cancel" or "fail".
         */
        override fun onCancel() {
            onCancel(null)
        }

        override fun onFail() {
            onFail(null)
        }

        override fun onCancel(res: JSONObject?) {
            callback.onCancel(assembleResult(res, apiName, "cancel"))
        }

        override fun onFail(res: JSONObject?) {
            callback.onFail(assembleResult(res, apiName, "fail"))
        }

        /**
         * Activity launches are passed on unchanged; the delegate's results come back through
         * onActivityResult on the outer class.
         */
        override fun startActivity(intent: Intent?) {
            callback.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            callback.startActivityForResult(intent, requestCode)
        }
    }
}
