/*
 * Registers only an empty-string name, and invoke does nothing and never calls back, so anything
 * routed here gets no reply.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class PlaceholderApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis() = apiNames

    companion object {
        private val apiNames = arrayOf("")
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) = Unit

}
