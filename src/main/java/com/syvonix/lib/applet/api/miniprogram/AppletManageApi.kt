/*
 * Serves the two applet management events by posting signed JSON requests to the configured store
 * API server and handing back its reply. invoke sends each event name declared in apis() to one of
 * two private request methods. Each method reads the shared applet and user config from
 * AppletHolder, builds a request carrying an apiServer/userId basicInfo list, signs it and
 * enqueues it through newCall. Every enqueued call is held in activeCalls from enqueue until its
 * callback finishes, so onDestroy can cancel whatever is still in flight. Results reach the
 * ICallback through HANDLER, as onSuccess with the response body wrapped under "data" or as
 * onFail.
 */
package com.syvonix.lib.applet.api.miniprogram

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.addCommonHeaders
import com.syvonix.lib.applet.extensions.isEmpty
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import com.syvonix.lib.applet.utils.newCall
import org.json.JSONObject
import java.io.IOException
import java.util.Vector

class AppletManageApi(context: Context) : BaseApi(context) {
    /**
     * Vector is synchronized, which matters here because calls are added by the invoking thread,
     * removed from OkHttp's callback threads and cleared by onDestroy.
     */
    private val activeCalls = Vector<Call>()

    override fun apis(): Array<String> {
        return arrayOf(
            "manageAppletGetList",
            "manageAppletGetVersions"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event other than these two matches no branch, and its callback is never called.
        when (event) {
            "manageAppletGetVersions" -> {
                getAppletVersions(param, callback)
            }
            "manageAppletGetList" -> {
                getAppletList(param, callback)
            }
        }
    }

    private fun getAppletVersions(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            AppletManageApi::class.java.simpleName,
            String.format("invoke event:%s, param:%s", "manageAppletGetVersions", param)
        )
        val appletInfo = AppletHolder.appInfo
        val finStoreConfig = appletInfo.finStoreConfig
        val appletConfig = AppletHolder.appConfig

        // appId comes from the caller's param, and optString yields an empty string when it is
        // missing; only userId is checked before the request goes out.
        val appId = param.optString("appId")
        val userId = appletConfig.userId
        // Without a user the call fails synchronously, before any network work, and activeCalls is
        // left untouched.
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val basicInfo = mutableListOf<AppletInfoReqExt>()
        basicInfo.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        basicInfo.add(AppletInfoReqExt("userId", userId))

        val req = GetAppletVersionListReq(appId = appId, basicInfo = basicInfo)
        // Signing runs before gSon.toJson(req) below, so whatever generateSign sets on req is
        // serialized into the body; moving it after the serialization would send the request
        // without it.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/ver-list"
        val builder = Request.Builder().apply {
            url(url)
            addCommonHeaders(
                this,
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
            post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    gSon.toJson(req)
                )
            )
        }
        val call = newCall(builder.build())
        // The call is registered before enqueue so that onDestroy can cancel it even if no reply
        // has arrived; both callbacks below remove it once they have posted their result.
        activeCalls += call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                activeCalls -= call
            }

            override fun onResponse(call: Call, response: Response) {
                var json = JSONObject()
                try {
                    // A null body becomes an empty string, which JSONObject rejects, as it rejects
                    // any body that is not a JSON object; the exception leaves json empty, so the
                    // posted block reports onFail. For a body {"code":0}, json becomes
                    // {"data":{"code":0}} and onSuccess receives that.
                    json.put("data", JSONObject(response.body()?.string() ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Callbacks are delivered on the main thread
                HANDLER.post {
                    if (json.isEmpty()) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(json)
                    }
                }
                activeCalls -= call
            }
        })
    }

    /**
     * Unlike getAppletVersions, the appId sent here is the running applet's own id from
     * AppletHolder.appInfo; param is only logged, and a null param is logged as an empty string.
     */
    private fun getAppletList(param: JSONObject?, callback: ICallback) {
        FinAppTrace.d(
            AppletManageApi::class.java.simpleName,
            String.format("invoke event:%s, param:%s", "manageAppletGetList", param ?: "")
        )
        val appletInfo = AppletHolder.appInfo
        val finStoreConfig = appletInfo.finStoreConfig
        val appletConfig = AppletHolder.appConfig
        val appId = appletInfo.appId

        // Both the applet id and the user id must be present, or the call fails before any request
        // is built.
        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val userId = appletConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val basicInfo = mutableListOf<AppletInfoReqExt>()
        basicInfo.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        basicInfo.add(AppletInfoReqExt("userId", userId))

        val req = GetUserManageAppletListReq(appId = appId, basicInfo = basicInfo)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/app-list"
        val builder = Request.Builder().apply {
            url(url)
            addCommonHeaders(
                this,
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
            post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    gSon.toJson(req)
                )
            )
        }
        val call = newCall(builder.build())
        activeCalls += call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                activeCalls -= call
            }

            override fun onResponse(call: Call, response: Response) {
                var json = JSONObject()
                try {
                    // The body is parsed the same way as for the version list: a missing or
                    // non-object body ends in onFail, and anything else ends in onSuccess with the
                    // body under "data".
                    json.put("data", JSONObject(response.body()?.string() ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Callbacks are delivered on the main thread
                HANDLER.post {
                    if (json.isEmpty()) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(json)
                    }
                }
                activeCalls -= call
            }
        })
    }

    /**
     * Cancelling lets pending callbacks arrive as failures, but onFailure removes items from the
     * same Vector, so a copy is cancelled and clear() runs afterwards to drop whatever is left.
     */
    override fun onDestroy() {
        activeCalls.toList().forEach {
            it.cancel()
        }
        activeCalls.clear()
    }
}
