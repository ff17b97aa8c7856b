/*
 * Exposes the downloadFile event to the applet bridge and hands each call to a
 * DownloadModuleHandler, which keeps every download it starts; cancel and onDestroy stop one
 * download by task id, or all of them.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadFileApi constructor(
    context: Context?, apiListener: ApiListener
) : BaseApi(
    context
) {

    /**
     * Built eagerly, so a null context throws here as soon as the API is created.
     */
    private val manager = DownloadModuleHandler(context!!, apiListener)

    override fun apis() = arrayOf("downloadFile")


    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> doDownload(event, param, callback)
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        manager.cancelAll()
    }

    fun cancel(taskId: String) {
        manager.cancel(taskId)
    }

    /**
     * downloadFile
     */
    private fun doDownload(event: String, param: JSONObject, callback: ICallback) {
        manager.download(event, param, callback)
    }
}
