/*
 * Serves the "uploadFile" API by sending one local file as a multipart form POST. The upload URL
 * is checked by the domain checker, and filePath is resolved to an absolute path through the file
 * store according to its prefix. The form holds the formData fields plus the file part, wrapped in
 * a ProgressRequestBody whose listener sends throttled onTaskProgressUpdate events. Each call is
 * kept in the requests map by taskId or timestamp so that cancelTask and onDestroy can cancel it.
 * Results and header events are posted through HANDLER, and the entry is removed when the call
 * finishes.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import okhttp3.Request
import okhttp3.Headers
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Call
import okhttp3.Callback
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.utils.JsonConverter
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.UploadProgressListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal class UploadFileApi(context: Context?, private val apiListener: ApiListener) : BaseApi(context) {

    /**
     * Calls that are still running, keyed by request id. The progress listener also reads this map
     * to decide whether to report.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Cancels every call still running and empties the map, so later progress events are dropped
     * by the containsKey check.
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    override fun apis(): Array<String> = arrayOf("uploadFile")

    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")

        // The upload URL goes through checkUploadUrl, not the general request check. With no
        // checker the upload fails at once.
        val checkResp = DomainCrtCache.AppletHolder.getDomainChecker()?.checkUploadUrl(url) ?: run {
            callback.onFail()
            return
        }

        if (!checkResp.isLegal()) {
            callback.illegalDomain(event, checkResp)
            return
        }

        val name = param.optString("name")
        val filePath = param.optString("filePath")
        val headerObj = param.optJSONObject("header")
        val formDataObj = param.optJSONObject("formData")
        val taskId = param.optString("taskId")
        // Both the form field name and the file path are required. If either is empty, nothing is
        // sent.
        if (filePath.isNullOrEmpty() || name.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val path: String? = when {
            filePath.startsWith("finfile://usr/") ->
                apiListener.getFileStore().getUserDataFileAbsolutePath(context, filePath)
            filePath.startsWith("finfile://") ->
                apiListener.getFileStore().getFinFileAbsolutePath(context, filePath)
            // Other paths stay inside the applet's own folders.
            filePath.startsWith("file:") -> apiListener.getFileStore().getLocalFileAbsolutePath(context, filePath.substring(5))
            else -> apiListener.getFileStore().getLocalFileAbsolutePath(context, filePath)
        }

        val formData = JsonConverter.jsonToMap(formDataObj)
        val headerMap = JsonConverter.jsonToMap(headerObj)

        val headers = Headers.of(headerMap)
        val file = File(path)
        // A missing path or a directory makes the upload fail before any request is built.
        if (!file.isFile) {
            callback.onFail()
            return
        }
        var builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        for (entry in formData.entries) {
            builder.addFormDataPart(entry.key, entry.value)
        }
        // The file part is sent under the field name given by `name`, with the file's own name,
        // and always with the media type image/jpeg.
        builder.addFormDataPart(name, file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
        val reqBuilder = Request.Builder()
        reqBuilder.headers(headers)
        reqBuilder.url(url)

        val requestBody = builder.build()
        ProgressRequestBody(requestBody, object : UploadProgressListener {
            var lastProgressTime: Long = 0

            override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                // Reports are throttled to at most one every 200 ms. A report with done set always
                // passes, so the final 100% report is sent. For example, calls at 0, 120 and 250
                // ms report only at 0 and 250.
                if (System.currentTimeMillis() - lastProgressTime < 200 && done.not()) {
                    return
                }
                lastProgressTime = System.currentTimeMillis()
                // The time is recorded before this check. With an empty taskId the call is stored
                // under a timestamp key, so "" is never found and no progress events are sent.
                if (!requests.containsKey(taskId)) {
                    return
                }
                val result = mutableMapOf<String, Any>()
                result["taskId"] = taskId
                // This is whole-percent Long division, so 512 bytes of 2048 gives 25.
                result["progress"] = (100 * bytesWritten / contentLength)
                result["totalBytesSent"] = bytesWritten
                result["totalBytesExpectedToSend"] = contentLength
                HANDLER.post {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskProgressUpdate",
                        getGSon().toJson(result),
                        0,
                        null
                    )
                }
            }
        }).let {
            reqBuilder.post(it)
        }
        val request = reqBuilder.build()


        // The call is made from the shared client returned by getHttpClient.
        val call = JsonConverter.getHttpClient().newCall(request)
        val requestId = taskId.takeIf { it.isNotEmpty() }
            ?: System.currentTimeMillis().toString()
        requests[requestId] = call
        call.enqueue(object : Callback {
            // The entry is removed right away on the callback thread, while onFail is posted.
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                requests.remove(requestId)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Repeated header names keep only their last value.
                    val headers = response.headers()
                    val respHeaders = mutableMapOf<String, String>()
                    for (i in 0 until headers.size()) {
                        respHeaders[headers.name(i)] = headers.value(i)
                    }
                    // The header event is posted before the success post, so it reaches the
                    // activity first.
                    HANDLER.post {
                        val result = mutableMapOf<String, Any>()
                        result["taskId"] = taskId
                        result["header"] = respHeaders
                        (context as FinAppHomeActivity).subscribeHandler(
                            "onTaskHeadersReceived",
                            getGSon().toJson(result),
                            0,
                            null
                        )
                    }

                    val resp = JSONObject()
                    resp.put("statusCode", response.code())
                    // The body is read in full as a string, with no responseType handling.
                    resp.put("data", response.body()!!.string())
                    HANDLER.post {
                        callback.onSuccess(resp)
                    }
                } catch (e: JSONException) {
                    FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                    HANDLER.post {
                        callback.onFail()
                    }
                }
                // The entry is removed once both the header and result posts are queued.
                requests.remove(requestId)
            }
        })
    }
}
