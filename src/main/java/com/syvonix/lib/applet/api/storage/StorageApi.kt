/*
 * Maps ten storage events onto one StorageModuleHandler: five asynchronous ones and five ending in
 * "Sync". invoke serves the callback forms, and invokeSync returns the handler's String result
 * directly. Every call passes the event name through to the handler. The handler is built on the
 * first storage call, using this context, this ApiHandler and apiListener.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context

import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class StorageApi(context: Context, private val apiListener: ApiListener) : ApiHandler(context) {

    /**
     * Because of lazy, the handler is created on first use, not when StorageApi is constructed,
     * and the same instance is reused afterwards.
     */
    private val storageModuleHandler: StorageModuleHandler by lazy { StorageModuleHandler(context, this, apiListener) }

    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * The Sync names listed in apis are not matched here, so an event like that, or an unknown
     * event, leaves the callback uncalled.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> setStorage(event, param, callback)
            "getStorage" -> getStorage(event, param, callback)
            "getStorageInfo" -> getStorageInfo(event, callback)
            "removeStorage" -> removeStorage(event, param, callback)
            "clearStorage" -> clearStorage(event, callback)
        }
    }

    /**
     * Async names and unknown events reach the else branch and return null.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> setStorageSync(event, param)
            "getStorageSync" -> getStorageSync(event, param)
            "getStorageInfoSync" -> getStorageInfoSync(event)
            "removeStorageSync" -> removeStorageSync(event, param)
            "clearStorageSync" -> clearStorageSync(event)
            else -> null
        }
    }


    /**
     * Each private method below only forwards its event and arguments to the handler method of the
     * same name.
     */
    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun setStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    private fun getStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun getStorageInfo(event: String, callback: ICallback) {
        storageModuleHandler.getStorageInfo(event, callback)
    }

    /**
     * This is the only sync method with a non-null String return, matching the handler's
     * getStorageInfoSync.
     */
    private fun getStorageInfoSync(event: String): String {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(event, param, callback)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun clearStorage(event: String, callback: ICallback) {
        storageModuleHandler.clearStorage(event, callback)
    }

    private fun clearStorageSync(event: String): String? {
        return storageModuleHandler.clearStorageSync(event)
    }

}
