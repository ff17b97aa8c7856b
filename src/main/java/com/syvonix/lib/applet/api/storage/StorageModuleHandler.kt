/*
 * Implements the applet key-value storage API on one SharedPreferences file named after the
 * applet's app id, with every value stored as a string. Each operation has a callback form that
 * reports through ICallback and a sync form that returns JSON text built from syncApi's success or
 * failure responses. mCurrentSize caches the total stored size in bytes. It is computed at
 * construction, recomputed after each set, remove and info query, and reset to zero on clear.
 * setStorage and setStorageSync check it before writing. If the app id is blank, every operation
 * except clearing fails before touching the preferences.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.interfaces.ICallback
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageModuleHandler(
    private val context: Context,
    private val syncApi: ApiHandler,
    apiListener: ApiListener
) {

    /**
     * Name of the SharedPreferences file used by every operation; stays null when the app id is
     * null or blank, which makes the get, set, remove and info methods fail.
     */
    private var mPreferenceName: String? = null
    /**
     * Last computed size in bytes of the preferences' text. It is read by the 10 MB check in the
     * set methods and reported in kilobytes by the info methods.
     */
    private var mCurrentSize: Long = 0
    private var mStorageFile: File? = null

    init {
        val appId = apiListener.getAppInfo().appId
        if (!appId.isNullOrBlank()) {
            // Formatting with "%s" yields the app id text unchanged, so the preferences file is
            // named exactly after the app id.
            mPreferenceName = java.lang.String.format("%s", appId)
        }
        // Seeds the cached size so that the 10 MB check in the first set call sees data left from
        // earlier sessions.
        mCurrentSize = calculateSize(mPreferenceName)
    }

    /**
     * Size of the stored preferences' text in UTF-16 bytes
     */
    private fun calculateSize(preferenceName: String?): Long {
        // Reads the preferences named by mPreferenceName, whatever argument is passed.
        val map = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE).all
        // The map's toString form, such as "{k=v}", is measured, so braces, "=" and ", "
        // separators count toward the size as well as keys and values.
        val text = map?.toString()
        // Java's UTF-16 encoder writes a 2-byte byte-order mark and then 2 bytes per char, so an
        // empty map's "{}" measures 2 + 4 = 6 bytes.
        val size = text?.toByteArray(charset = Charsets.UTF_16)?.size
        return size.nullToZero().toLong()
    }

    /**
     * 清除本地数据缓存
     */
    fun clearStorage(event: String, callback: ICallback) {
        // Clears without checking mPreferenceName, unlike the other operations. apply() updates
        // the in-memory map at once and writes to disk in the background.
        context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        mStorageFile?.delete()
        // Reset directly instead of recalculated, since the map was just emptied.
        mCurrentSize = 0L
        callback.onSuccess(null)
    }

    /**
     * 同步清除本地数据缓存
     */
    fun clearStorageSync(event: String): String? {
        context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        mStorageFile?.delete()
        mCurrentSize = 0L
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * 从本地缓存获取数据
     */
    fun getStorage(event: String, data: JSONObject, callback: ICallback) {
        if (mPreferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optString returns "" for a missing key, so the blank check below also rejects requests
        // without "key".
        val key = data.optString("key")
        if (key.isNullOrBlank()) {
            callback.onFail()
            return
        }
        try {
            val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            if (sharedPreferences.contains(key)) {
                val result = JSONObject()
                // Both set methods store every value with putString, so it is read back as a
                // string and labelled "String", whatever type the caller first passed.
                val dataResult = sharedPreferences.getString(key, "")
                result.put("data", dataResult)
                result.put("dataType", "String")
                callback.onSuccess(result)
            } else {
                val failResult = JSONObject()
                // A missing key is reported with an errMsg prefixed by the event name, while the
                // other failures call onFail with no details.
                failResult.put("errMsg", "$event:fail data not found")
                callback.onFail(failResult)
            }
        } catch (e : JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * 同步获取本地缓存数据
     */
    fun getStorageSync(event: String, data: JSONObject): String? {
        if (mPreferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $mPreferenceName")
        }
        // Same validation order as getStorage: preference name first, then key.
        val key = data.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }
        try {
            val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            return if (sharedPreferences.contains(key)) {
                val dataResult = sharedPreferences.getString(key, "")
                syncApi.getSuccessRes(event)
                    .put("data", dataResult)
                    .put("dataType", "String")
                    .toString()
            } else {
                syncApi.getFailureRes(event, "data not found")
            }
        } catch (e : JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * 获取当前的本地缓存信息
     */
    fun getStorageInfo(event: String, callback: ICallback) {
        if (mPreferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        try {
            val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            // Keys are listed in the map's iteration order, which is not the order in which they
            // were stored.
            val array = JSONArray(sharedPreferences.all?.keys)
            val result = JSONObject()
            // The size is recalculated here, so info calls also refresh the cached value used by
            // the set methods.
            mCurrentSize = calculateSize(mPreferenceName)
            result.put("keys", array)
            // Integer division reports whole kilobytes rounded down; for example 5000 bytes gives
            // 4.
            result.put("currentSize", mCurrentSize / 1024)
            // Limit in kilobytes, 10240, matching the 10 * 1024 * 1024 byte check in the set
            // methods.
            result.put("limitSize", 10 * 1024)
            callback.onSuccess(result)
        } catch (e : JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    /*
    * 获取当前的本地缓存信息
    * */
    fun getStorageInfoSync(event: String): String {
        if (mPreferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $mPreferenceName")
        }
        try {
            val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            val array = JSONArray(sharedPreferences.all?.keys)
            // Same refresh and kilobyte conversion as getStorageInfo.
            mCurrentSize = calculateSize(mPreferenceName)
            return syncApi.getSuccessRes(event)
                .put("keys", array)
                .put("currentSize", mCurrentSize / 1024)
                .put("limitSize", 10 * 1024)
                .toString()
        } catch (e : JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorageInfo assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * 删除本地缓存数据
     */
    fun removeStorage(event: String, data: JSONObject, callback: ICallback) {
        if (mPreferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val key = data.optString("key")
        if (key.isNullOrBlank()) {
            callback.onFail()
            return
        }
        try {
            val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            val result = JSONObject()
            // Reads the old value before removing it, so the response carries it; an absent key
            // yields "" and still succeeds.
            val dataResult = sharedPreferences.getString(key, "")
            sharedPreferences.edit().remove(key).apply()
            // apply() has already updated the in-memory map, so this recalculation sees the key as
            // gone.
            mCurrentSize = calculateSize(mPreferenceName)
            result.put("data", dataResult)
            callback.onSuccess(result)
        } catch (e : JSONException) {
            FinAppTrace.e("StorageModuleHandler", "removeStorage assemble result exception!")
            // Recalculated here too, since the removal may already have been applied before the
            // JSON failure.
            mCurrentSize = calculateSize(mPreferenceName)
            callback.onFail()
        }
    }

    /**
     * 同步删除本地缓存数据
     */
    fun removeStorageSync(event: String, data: JSONObject): String? {
        if (mPreferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $mPreferenceName")
        }
        val key = data.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }
        try {
            val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            val dataResult = sharedPreferences.getString(key, "")
            sharedPreferences.edit().remove(key).apply()
            mCurrentSize = calculateSize(mPreferenceName)
            FinAppTrace.d("StorageModuleHandler", "removeStorageSync mCurSize : $mCurrentSize")
            return syncApi.getSuccessRes(event)
                .put("data", dataResult)
                .toString()
        } catch (e : JSONException) {
            FinAppTrace.e("StorageModuleHandler", "removeStorage assemble result exception!")
            mCurrentSize = calculateSize(mPreferenceName)
            FinAppTrace.d("StorageModuleHandler", "removeStorageSync mCurSize : $mCurrentSize")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * 设置本地数据缓存
     */
    fun setStorage(event: String, data: JSONObject, callback: ICallback) {
        if (mPreferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // Checks the cached total from before this write, so one write can take the total past 10
        // MB and only the next set call is refused.
        if (mCurrentSize >= 10 * 1024 * 1024) {
            val failResult = JSONObject()
            failResult.put("errMsg", "$event:fail ${"所有数据存储上限为 10MB"}")
            callback.onFail(failResult)
            return
        }
        val key = data.optString("key")
        if (key.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // opt returns null only when "data" is absent. Objects, arrays and numbers pass and are
        // later stored as their JSON text.
        val dataObj = data.opt("data")
        if (dataObj == null) {
            callback.onFail()
            return
        }
        // Measures key and value together in UTF-16 with the 2-byte mark, so key "a" with data
        // "bc" is 2 + 3 * 2 = 8 bytes, and the limit is 1048576 bytes.
        val datasize = (key + dataObj).toByteArray(charset = Charsets.UTF_16).size
        FinAppTrace.d("StorageModuleHandler", "setStorage dataSize : $datasize")
        if (datasize > 1024 * 1024) {
            val failResult = JSONObject()
            failResult.put("errMsg", "$event:fail ${"单个key允许存储的最大数据长度为 1MB"}")
            callback.onFail(failResult)
            return
        }
        val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
        // Stored as dataObj.toString(), so a JSONObject value is stored as its JSON text and a
        // number as its decimal digits.
        sharedPreferences.edit().putString(key, dataObj.toString()).apply()
        // Recalculated after the write so the next call's 10 MB check includes this value.
        mCurrentSize = calculateSize(mPreferenceName)
        FinAppTrace.d("StorageModuleHandler", "setStorage mCurSize : $mCurrentSize")
        callback.onSuccess(null)
    }

    /**
     * 同步设置本地数据缓存
     */
    fun setStorageSync(event: String, data: JSONObject): String? {
        if (mPreferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $mPreferenceName")
        }
        // Same checks, in the same order, as setStorage: name, total size, key, data presence,
        // then per-entry size.
        if (mCurrentSize >= 10 * 1024 * 1024) {
            return syncApi.getFailureRes(event, "\u6240\u6709\u6570\u636e\u5b58\u50a8\u4e0a\u9650\u4e3a 10MB")
        }
        val key = data.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }
        val dataObj = data.opt("data")
        if (dataObj == null) {
            return syncApi.getFailureRes(event, "data is $dataObj")
        }
        // Same combined key-and-value measure as setStorage; e.g. an empty data string with key
        // "k" is 4 bytes.
        val datasize = (key + dataObj).toByteArray(charset = Charsets.UTF_16).size
        FinAppTrace.d("StorageModuleHandler", "setStorage dataSize : $datasize")
        if (datasize > 1024 * 1024) {
            return syncApi.getFailureRes(event, "\u5355\u4e2akey\u5141\u8bb8\u5b58\u50a8\u7684\u6700\u5927\u6570\u636e\u957f\u5ea6\u4e3a 1MB")
        }
        val sharedPreferences = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString(key, dataObj.toString()).apply()
        // Updates the cached total in the same way as setStorage, so the sync and callback forms
        // share one limit.
        mCurrentSize = calculateSize(mPreferenceName)
        FinAppTrace.d("StorageModuleHandler", "setStorageSync mCurSize : $mCurrentSize")
        return syncApi.getSuccessRes(event).toString()
    }
}
