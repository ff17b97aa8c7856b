/*
 * Forwards every call routed here, as the params' JSON text, to the current page's native view
 * task; with no current page nothing runs and the callback never fires.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InvokeNativeViewApi(
    private val homeActivity: FinAppHomeActivity
) : BaseApi(homeActivity) {
    override fun apis(): Array<String>  = arrayOf("invokeNativeViewTask")

    override fun invoke(event: String?, param: JSONObject, callback: ICallback?) {
        homeActivity.currentPage?.invokeCurrentPageNativeViewTask(param.toString(), callback)
    }
}
