/*
 * Checks a download URL and its domain, then streams the HTTP body into a temp file and reports
 * the outcome through the callback on the UI thread. Each started OkHttp call is kept in a shared
 * map keyed by task id, or by a timestamp when none is given, so cancel and cancelAll can reach
 * it. Both completion paths remove their entry. While the body is read, throttled progress events
 * and one headers event go to the hosting FinAppHomeActivity.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.extensions.runOnUiThread
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtil
import com.syvonix.lib.applet.utils.MimeTypeUtil
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

internal class DownloadModuleHandler constructor(
    private val context: Context,
    private val apiListener: ApiListener
) {
    /**
     * Holds the calls that are still running, keyed as in download; OkHttp worker threads write to
     * it while callers read it, hence the concurrent map.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun cancelAll() {
        // Cancelling makes OkHttp run each call's onFailure, which reports onFail to its caller;
        // the map is cleared afterwards so no entry outlives its call.
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    fun cancel(taskId: String) {
        // An unknown id does nothing: the null check skips cancel and remove finds no entry.
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun download(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        // Without a domain checker for the current applet the request fails before any network
        // work.
        val domainCrtController = DomainCrtCache.AppletHolder.get() ?: run {
            callback.onFail()
            return
        }
        val result = domainCrtController.checkDownloadUrl(url)
        // A result that is not legal is reported through illegalDomain rather than as a plain
        // failure.
        if (!result.isLegal()) {
            illegalDomain(callback, event, result)
            return
        }
        // Downloads land in the applet's temp directory; an empty path aborts before any call is
        // made.
        val tempDir = apiListener.getAppConfig().getMiniAppTempPath(context)
        if (TextUtils.isEmpty(tempDir)) {
            callback.onFail()
            return
        }
        val taskId = param.optString("taskId")
        val headers = OkHttpUtil.jsonToMap(param.optJSONObject("header"))
        val requestHeaders = Headers.of(headers)
        val request = Request.Builder().run {
            headers(requestHeaders)
            url(url)
            build()
        }
        val okHttpClient = OkHttpUtil.client()
        val call = ProgressUtil.addProgressListener(okHttpClient,
            object : ProgressListener {
                private var lastUpdate = 0L
                override fun onProgress(bytesSent: Long, total: Long, done: Boolean) {
                    // Report progress at most every 200 ms, except for the final update
                    val timeSpan = System.currentTimeMillis() - lastUpdate
                    if (timeSpan < 200 && !done) {
                        return
                    }
                    lastUpdate = System.currentTimeMillis()
                    // Only calls stored under the caller's taskId report progress, so a download
                    // without a taskId, or one already cancelled, sends none.
                    if (!requests.containsKey(taskId)) {
                        return
                    }
                    val result = mutableMapOf<String, Any>()
                    result["taskId"] = taskId
                    // Whole-number percentage, e.g. 512 of 2048 bytes gives 25; an empty or
                    // unknown length gives 0 until the body is read, then 100.
                    val progress = if (total > 0) (100 * bytesSent) / total else if (done) 100 else 0
                    result["progress"] = progress
                    result["totalBytesSent"] = bytesSent
                    result["totalBytesExpectedToSend"] = total
                    // Progress is delivered on the UI thread to the host activity, which receives
                    // it as onTaskProgressUpdate.
                    context.runOnUiThread {
                        (context as FinAppHomeActivity).subscribeHandler(
                            "onTaskProgressUpdate",
                            gSon.toJson(result),
                            0,
                            null
                        )
                    }
                }
            }
        ).newCall(request)
        // Without a taskId the key is the current time in ms, which only this call's callbacks
        // know, so taskAbort cannot reach it, though cancelAll still can.
        val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
        requests[key] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    // Failures, including cancellation, carry no error detail.
                    callback.onFail()
                }
                requests.remove(key)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseHeaders = mutableMapOf<String, String>()
                // A repeated header name keeps only its last value, e.g. two Set-Cookie lines
                // leave only the second.
                response.headers().let { headers ->
                    for (i in 0 until headers.size()) {
                        val name = headers.name(i)
                        val headerValue = headers.value(i)
                        responseHeaders[name] = headerValue
                    }
                }
                // Headers are announced before the body is read, so this event comes before the
                // success or fail result.
                context.runOnUiThread {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskHeadersReceived",
                        gSon.toJson(mapOf("taskId" to taskId, "header" to responseHeaders)),
                        0,
                        null
                    )
                }
                var file: File? = null
                var fos: FileOutputStream? = null
                var inputStream: InputStream? = null
                try {
                    // The extension comes from the URL path first, then from the Content-Type; an
                    // unknown MIME type yields just a dot.
                    var ext = FileUtil.getFileExtension(response.request().url().encodedPath())
                    if (ext.isNullOrEmpty()) {
                        ext = ".${MimeTypeUtil.getExtension(response.body()?.contentType()?.toString() ?: "") ?: ""}"
                    }
                    val name = "tmp_${System.currentTimeMillis()}${ext}"
                    file = File(tempDir, name)
                    inputStream = response.body()!!.byteStream()
                    fos = FileOutputStream(file)
                    val buf = ByteArray(4096)
                    var len = 0
                    while (inputStream!!.read(buf).also { len = it } >= 0) {
                        fos.write(buf, 0, len)
                    }
                    fos.flush()
                }catch (e: IOException){
                    file = null
                }finally {
                    // Streams are closed whether or not the copy succeeded.
                    IOUtil.closeQuietly(inputStream, fos)
                }
                // Any status, e.g. 404, counts as success once the body is saved; the applet sees
                // the code in statusCode.
                val statusCode = response.code()
                val tempFilePath = if (file == null) null else "finfile://${file.name}"
                context.runOnUiThread {
                    if (tempFilePath.isNullOrBlank()) {
                        callback.onFail()
                    } else {
                        try {
                            val ret = JSONObject()
                            ret.put("statusCode", statusCode)
                            ret.put("tempFilePath", tempFilePath)
                            callback.onSuccess(ret)
                        } catch (t: JSONException) {
                            FinAppTrace.e(
                                "DownloadModuleHandler",
                                "downloadFile assemble result exception!"
                            )
                            callback.onFail()
                        }
                    }
                }
                // Removed once the result is queued for the UI thread, without waiting for it to
                // run.
                requests.remove(key)
            }
        })
    }
}
