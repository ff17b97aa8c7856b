/*
 * Answers the getSuperviseInfo call by building supervision info on a background thread and
 * returning it to the caller as a JSON object. invoke sends the event to fetchSuperviseInfo. That
 * method first checks a flag in the cached domain config and, when it is set, reports the call as
 * disabled without starting any background work. Otherwise an AsyncTask builds the info, logs it,
 * serializes it with Gson, parses the text into a JSONObject and hands it to the callback in
 * onPostExecute.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.supervise.SuperviseInfoBuilder
import org.json.JSONObject

internal class SuperviseInfoApi(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "SuperviseModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "getSuperviseInfo"
        )
    }

    /**
     * Events other than getSuperviseInfo fall through the when, and no callback is made for them.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSuperviseInfo" -> {
                fetchSuperviseInfo(callback)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun fetchSuperviseInfo(callback: ICallback) {
        // The config is read again on every call, so a changed flag applies to the next request.
        val disableGetSuperviseInfo = DomainCrtCache.getConfig().isDisableGetSuperviseInfo
        if (disableGetSuperviseInfo) {
            callback.disabled("getSuperviseInfo")
            return
        }
        // The info is collected off the main thread and delivered back in onPostExecute
        object : AsyncTask<Any, Any, JSONObject>() {

            override fun doInBackground(vararg params: Any?): JSONObject {
                val superviseInfo = SuperviseInfoBuilder(context).build()

                FinAppTrace.d(TAG, "getSuperviseInfo:$superviseInfo")
                // The builder's object becomes JSON text through Gson first, because JSONObject is
                // built from that text.
                return JSONObject(gSon.toJson(superviseInfo))
            }

            override fun onPostExecute(result: JSONObject) {
                callback.onSuccess(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
