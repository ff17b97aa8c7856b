/*
 * Keeps the list of keyboard accessory popups for one page and turns JSON requests into window
 * operations. Insert, update and remove each log the call, reject blank params, and parse them
 * with Gson. They answer through the page container's callback with an ok or fail string built
 * from the api name. Windows are matched by params id for update and remove, by input id for
 * lookup and repositioning, and by content view tag for view search. The list keeps insertion
 * order and is the only shared state.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.page.PageContainer
import com.google.gson.Gson

class KeyboardAccessoryManager(
    private val pageCore: PageContainer,
    private val layout: AutoHideFrameLayout
) : KeyboardAccessoryApi {

    private val context: Context by lazy { pageCore.context }

    private val gson by lazy { Gson() }

    /**
     * Insertion-ordered, and insert adds without checking ids, so when ids repeat, update and
     * remove act only on the first match.
     */
    private val accessories by lazy { mutableListOf<KeyboardAccessoryWindow>() }

    override fun insertKeyboardAccessory(yOffset: Int, paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "insertKeyboardAccessory $yOffset, $paramsJson, $callbackId"
        )

        if (paramsJson.isNullOrBlank()) {
            sendFailure(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
            return
        }

        // A parse exception reports failure in the catch and leaves params null, so the block
        // below is skipped and no second callback is sent.
        var params: KeyboardAccessoryParams? = null
        try {
            params = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
        }

        if (params != null) {
            // Constructing the window also shows it immediately at its computed position.
            val window = KeyboardAccessoryWindow(context, layout, yOffset, params)
            accessories.add(window)

            sendSuccess(callbackId, "insertKeyboardAccessory")
        }
    }

    override fun repositionAll(inputId: Long, yOffset: Int) {
        // Every window receives the new offset, but only those whose input id matches are shown
        // again.
        accessories.forEach { it.showIfMatch(inputId, yOffset) }
    }

    /**
     * Each window's content view carries params.id as its tag, so a direct match returns that
     * view; otherwise its descendants are searched, and the first window that yields a hit wins.
     */
    override fun findViewByTag(tag: String): FrameLayout? {
        accessories.forEach {
            val contentView = it.contentView
            if (contentView.tag == tag) {
                return contentView
            } else {
                contentView.findViewWithTag<FrameLayout?>(tag)?.let {
                    return it
                }
            }
        }
        return null
    }

    override fun dismissAll(inputId: Long) {
        accessories.forEach { it.dismissWindow() }
    }

    /**
     * A null message becomes an empty string in the failure payload.
     */
    fun sendFailure(callbackId: String?, apiName: String, message: String?) {
        pageCore.invokeCallback(
            callbackId,
            apiFailString(apiName, message ?: "")
        )
    }

    fun sendSuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallback(
            callbackId,
            apiOkString(apiName)
        )
    }

    override fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "updateKeyboardAccessory $paramsJson, $callbackId"
        )
        if (paramsJson.isNullOrBlank()) {
            sendFailure(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
            return
        }

        var params: KeyboardAccessoryParams? = null
        try {
            params = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
        }

        if (params != null) {
            var accessory: KeyboardAccessoryWindow? = null

            // Takes the first window whose params id equals the incoming id; an unknown id
            // produces a failure callback instead.
            for (window in accessories) {
                if (window.params.id == params.id) {
                    accessory = window
                    break
                }
            }

            if (accessory == null) {
                sendFailure(
                    callbackId,
                    "updateKeyboardAccessory",
                    "The keyboard-accessory was not found"
                )
                return
            }

            // Replaces the params on that window, which resizes or re-shows it only when style or
            // position changed.
            accessory!!.updateParams(params)
            sendSuccess(callbackId, "updateKeyboardAccessory")
        }
    }

    /**
     * Returns the first window registered for that input id, or null.
     */
    override fun findByInputId(inputId: Long): KeyboardAccessoryWindow? {
        accessories.forEach {
            if (it.params.inputId == inputId) {
                return it
            }
        }

        return null
    }

    override fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "removeKeyboardAccessory $paramsJson, $callbackId"
        )

        if (paramsJson.isNullOrBlank()) {
            sendFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
            return
        }

        var params: KeyboardAccessoryParams? = null
        try {
            params = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
        }

        if (params != null) {
            var accessory: KeyboardAccessoryWindow? = null

            for (window in accessories) {
                if (window.params.id == params.id) {
                    accessory = window
                    break
                }
            }

            if (accessory == null) {
                sendFailure(
                    callbackId,
                    "removeKeyboardAccessory",
                    "The keyboard-accessory was not found"
                )
                return
            }

            // The popup is closed and then dropped from the list, so later repositionAll calls no
            // longer show it again.
            accessory!!.dismiss()
            accessories.remove(accessory)
            sendSuccess(callbackId, "removeKeyboardAccessory")
        }
    }
}
