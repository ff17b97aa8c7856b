/*
 * Sends an applet's HTTP request and returns the reply through an ICallback. The URL is first
 * checked by the domain checker, and the OkHttp request is built from the JSON param fields url,
 * header, data, method, responseType and taskId. The call runs asynchronously and is kept in the
 * requests map so that cancelTask and cancelAll can abort it. Replies are posted through the
 * main-looper handler: an onTaskHeadersReceived event goes to the activity, and then onSuccess
 * gets statusCode, data and header. The map entry is removed once the call succeeds or fails.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import okhttp3.Request
import okhttp3.Headers
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.Call
import okhttp3.Callback
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.JsonConverter
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * @function 容器内使用的 request
 */
internal class RequestModuleHandler(private val context: Context) {

    companion object {
        /**
         * Rebuilt on every read from the device's OS release, brand and model. header() replaces
         * any User-Agent that came in the param header, so this value is always the one sent.
         */
        val userAgent: String
            get() = "Mozilla/5.0 (Linux; Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.BRAND} ${android.os.Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
    }

    /**
     * In-flight calls, keyed by request id. OkHttp callback threads remove entries while the
     * cancel methods run on the caller's thread, so the map must be safe to change from several
     * threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()
    /**
     * All callback and subscribeHandler calls are posted through this handler, so they run on the
     * main thread rather than on OkHttp's threads.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun cancelAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * An unknown id does nothing. Only calls started with a non-empty taskId can be found here,
     * because the others are keyed by a timestamp.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun request(event: String, param: JSONObject, callback: ICallback) {
        (context as FinAppHomeActivity).mFinAppConfig.customWebViewUserAgent
        try {
            val url = param.optString("url")

            // With no domain checker the request is refused and onFail is called at once.
            val checkResp = DomainCrtCache.AppletHolder.getDomainChecker()?.checkRequestUrl(url) ?: run {
                callback.onFail()
                return
            }

            if (!checkResp.isLegal()) {
                callback.illegalDomain(event, checkResp)
                return
            }

            val headerObj = param.optJSONObject("header")
            val bodyText = param.optString("data")
            val responseType = param.optString("responseType")
            // Headers.of throws on a malformed name or value. The outer catch turns that into
            // onFail.
            val headerMap = JsonConverter.jsonToMap(headerObj)
            val headers = Headers.of(headerMap)
            val reqBuilder = Request.Builder()
            reqBuilder.headers(headers)

            // An empty method defaults to GET. The comparison below is an exact match on "GET".
            val method = param.optString("method").let {
                if (TextUtils.isEmpty(it)) "GET" else it
            }
            val taskId = param.optString("taskId")

            if (method == "GET") {
                reqBuilder.header("User-Agent", userAgent)
                reqBuilder.url(url)
                reqBuilder.get()
            } else {
                // The content type is looked up only under the lowercase key "content-type". A
                // missing or empty value leaves the body without a media type.
                val mediaType = headerObj?.optString("content-type")?.let {
                    if (it.isNullOrEmpty()) {
                        null
                    } else {
                        MediaType.parse(it)
                    }
                }
                val requestBody = RequestBody.create(mediaType, bodyText)
                reqBuilder.header("User-Agent", userAgent)
                reqBuilder.url(url)
                reqBuilder.method(method, requestBody)
            }
            val request = reqBuilder.build()

            val call = JsonConverter.newCall(request)
            // When two requests without a taskId start in the same millisecond, they get the same
            // key, and the later call replaces the earlier one in the map.
            val requestId = taskId.takeIf { it.isNotEmpty() }
                ?: System.currentTimeMillis().toString()
            requests[requestId] = call
            call.enqueue(object : Callback {
                // The entry is removed at once on the OkHttp thread, while onFail waits in the
                // main-thread queue.
                override fun onFailure(call: Call, e: IOException) {
                    handler.post {
                        callback.onFail()
                        FinAppTrace.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(requestId)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = JSONObject()
                        result.put("statusCode", response.code())
                        val body = response.body()
                        val data = if (body == null) {
                            ""
                        } else {
                            // With "arraybuffer" the bytes are rendered as text by
                            // Arrays.toString, so bytes 1 and 2 become "[1, 2]". Any other type
                            // decodes the body as a string.
                            when (responseType) {
                                "arraybuffer" -> Arrays.toString(body.bytes())
                                else -> body.string()
                            }
                        }
                        FinAppTrace.d("RequestModuleHandler", "data length : ${data.length}")
                        result.put("data", data)

                        val headers = response.headers()
                        val respHeaders = JSONObject()
                        // If a header name repeats, JSONObject.put keeps only the last value.
                        for (i in 0 until headers.size()) {
                            respHeaders.put(headers.name(i), headers.value(i))
                        }

                        // This is posted before the success post, and the main looper runs posts
                        // in order, so onTaskHeadersReceived always reaches the activity before
                        // onSuccess.
                        handler.post {
                            val eventResp = JSONObject()
                                .put("taskId", taskId)
                                .put("header", respHeaders)
                            (context as FinAppHomeActivity).subscribeHandler(
                                "onTaskHeadersReceived",
                                eventResp.toString(),
                                0,
                                null
                            )
                        }

                        result.put("header", respHeaders)

                        handler.post {
                            callback.onSuccess(result)
                            FinAppTrace.d("RequestModuleHandler", "request onResponse : ${result.toString()}")
                        }
                    } catch (e: JSONException) {
                        // Only a JSONException raised while building the result is caught here,
                        // and it becomes a posted onFail.
                        handler.post {
                            FinAppTrace.e("RequestModuleHandler", "request onResponse : ${e.toString()}")
                            callback.onFail()
                        }
                    }
                    requests.remove(requestId)
                }
            })
        } catch (e: Exception) {
            // This catch covers failures while building the request on the caller's thread. Here
            // onFail is called directly, not posted.
            e.printStackTrace()
            callback.onFail()
        }
    }
}
