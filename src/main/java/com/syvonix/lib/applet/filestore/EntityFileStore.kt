/*
 * Persists one entity per file in the app's private files directory, under a fixed store root and
 * a subclass-chosen directory, with each file named by the entity's key. A write turns the entity
 * into JSON and passes it through encodeSMContent from the SDK license service. get reverses this
 * with decodeSMContent and hands the text to the subclass parser. Subclasses supply the directory,
 * key and parser, and override put, get, remove or clear to add caching.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

abstract class EntityFileStore<T>(private val context: Context) {

    private val storePath = "/finapplet/store"
    protected val gson = gSon

    abstract fun getPath(): String
    abstract fun getKey(entity: T): String
    abstract fun parseEntity(content: String): T?

    private fun buildPath(key: String): String {
        return "${getPath()}/$key"
    }

    open fun put(entity: T) {
        val file = fileFor(getKey(entity))
        ensureFile(file)
        file.writeText(encrypt(serialize(entity)))
    }

    open fun remove(id: String) {
        val file = fileFor(id)
        if (file.exists()) {
            file.delete()
        }
    }

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    open fun get(id: String): T? {
        // An empty id would point at the store directory itself, so null is returned without
        // touching disk.
        if (id.isEmpty()) {
            return null
        }
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        return parseEntity(decrypt(file.readText()))
    }

    open fun clear() {
        val file = File(context.filesDir, "$storePath${getPath()}")
        if (file.isDirectory) {
            // Each file goes through remove rather than a direct delete, so subclass overrides of
            // remove, such as cache eviction, run for every entry.
            file.listFiles()?.forEach {
                remove(it.name)
            }
        }
    }

    protected fun fileFor(id: String): File {
        return File(context.filesDir, "$storePath/${buildPath(id)}")
    }

    protected fun ensureFile(file: File) {
        val parent = file.parentFile
        if (parent?.exists() == false) {
            parent.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    protected fun encrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .encodeSMContent(content, content.length)
    }

    protected fun decrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .decodeSMContent(content, content.length)
    }

}
