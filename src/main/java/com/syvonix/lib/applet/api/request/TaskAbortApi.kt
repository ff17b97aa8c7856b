/*
 * Handles taskAbort by cancelling one task by id in the request, download or upload API chosen by
 * its type field; the callback is never invoked.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class TaskAbortApi constructor(
    context: Context,
    private val requestHandler: RequestApi?,
    private val downloadHandler: DownloadFileApi?,
    private val uploadHandler: UploadFileApi?
) : BaseApi(
    context
) {
    override fun apis() = arrayOf("taskAbort")

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        // type defaults to request; an unknown type, a null handler or an empty taskId leaves
        // every task running.
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        if (taskId.isNullOrEmpty()) {
            return
        }
        when (type) {
            "downloadFile" -> downloadHandler?.cancel(taskId)
            "request" -> requestHandler?.cancel(taskId)
            "uploadFile" -> uploadHandler?.cancelTask(taskId)
        }
    }
}
