/*
 * Routes the request event to a RequestModuleHandler, created lazily on first use, and forwards
 * cancellation of one task, or of all tasks on destroy, to it.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class RequestApi constructor(
    context: Context
) : BaseApi(context) {

    /**
     * Lazy, so calling onDestroy or cancel on an unused API creates the handler first.
     */
    private val requestModuleHandler by lazy {
        RequestModuleHandler(context)
    }

    override fun apis() = arrayOf("request")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> requestModuleHandler.request(event, param, callback)
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        requestModuleHandler.cancelAll()
    }

    fun cancel(taskId: String) {
        requestModuleHandler.cancelTask(taskId)
    }

}
