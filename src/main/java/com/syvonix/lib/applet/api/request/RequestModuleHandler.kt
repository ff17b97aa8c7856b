package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.m.b.a.a_2
import com.syvonix.lib.applet.m.b.c0
import com.syvonix.lib.applet.m.b.d_2
import com.syvonix.lib.applet.m.b.e_2
import com.syvonix.lib.applet.m.b.f0
import com.syvonix.lib.applet.m.b.i_2
import com.syvonix.lib.applet.m.b.l_2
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
        val userAgent: String
            get() = "Mozilla/5.0 (Linux; Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.BRAND} ${android.os.Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
    }

    private val requests = ConcurrentHashMap<String, i_2>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun cancelAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun request(event: String, param: JSONObject, callback: ICallback) {
        (context as FinAppHomeActivity).mFinAppConfig.customWebViewUserAgent
        try {
            val mUrl = param.optString("url")

            val checkResp = DomainCrtCache.AppletHolder.getDomainChecker()?.checkRequestUrl(mUrl) ?: run {
                callback.onFail()
                return
            }

            if (!checkResp.isLegal()) {
                callback.illegalDomain(event, checkResp)
                return
            }

            val headerObj = param.optJSONObject("header")
            val mData = param.optString("data")
            val responseType = param.optString("responseType")
            val mHeader = JsonConverter.jsonToMap(headerObj)
            val headers = c0.b(mHeader)
            val reqBuilder = a_2()
            reqBuilder.b(headers)

            val method = param.optString("method").let {
                if (TextUtils.isEmpty(it)) "GET" else it
            }
            val taskId = param.optString("taskId")

            if (method == "GET") {
                reqBuilder.j("User-Agent", userAgent)
                reqBuilder.i(mUrl)
                reqBuilder.h()
            } else {
                val mediaType = headerObj?.optString("content-type")?.let {
                    if (it.isNullOrEmpty()) {
                        null
                    } else {
                        f0.d(it)
                    }
                }
                val requestBody = d_2.d(mediaType, mData)
                reqBuilder.j("User-Agent", userAgent)
                reqBuilder.i(mUrl)
                reqBuilder.e(method, requestBody)
            }
            val request = reqBuilder.g()

            val call = JsonConverter.newCall(request)
            val requestId = taskId.takeIf { it.isNotEmpty() }
                ?: System.currentTimeMillis().toString()
            requests[requestId] = call
            call.P(object : l_2 {
                override fun onFailure(call: i_2, e: IOException) {
                    handler.post {
                        callback.onFail()
                        FinAppTrace.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(requestId)
                }

                override fun onResponse(call: i_2, response: e_2) {
                    try {
                        val result = JSONObject()
                        result.put("statusCode", response.v())
                        val body = response.n()
                        val data = if (body == null) {
                            ""
                        } else {
                            when (responseType) {
                                "arraybuffer" -> Arrays.toString(body.p())
                                else -> body.J()
                            }
                        }
                        FinAppTrace.d("RequestModuleHandler", "data length : ${data.length}")
                        result.put("data", data)

                        val headers = response.F()
                        val respHeaders = JSONObject()
                        for (i in 0 until headers.g()) {
                            respHeaders.put(headers.d(i), headers.h(i))
                        }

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
                        handler.post {
                            FinAppTrace.e("RequestModuleHandler", "request onResponse : ${e.toString()}")
                            callback.onFail()
                        }
                    }
                    requests.remove(requestId)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
