/*
 * Stores a whole list of entities in a single file named "data", with one encrypted JSON item per
 * line. upsert, removeById and removeEntities each load the full list, edit a copy and rewrite the
 * file through save, so subclass hooks on load and save see every change. append instead adds one
 * encrypted line without rereading. Items are told apart by the subclass's getId.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import android.util.Log

abstract class FileListStore<T>(context: Context) : EntityFileStore<List<T>>(context) {

    private val dataKey = "data"

    override fun serialize(entity: List<T>): String {
        return entity.joinToString("\n") { gson.toJson(it) }
    }

    override fun parseEntity(content: String): List<T> {
        return content.split("\n").filter { it.isNotEmpty() }.mapNotNull { parseItem(it) }
    }

    override fun getKey(entity: List<T>): String {
        return dataKey
    }

    abstract fun getId(entity: T): String
    abstract fun parseItem(content: String): T?

    open fun clearAll() {
        remove(dataKey)
    }

    fun upsert(entity: T) {
        val list = getAll() ?: listOf()
        val newList = list.toMutableList()
        // Items with a matching id are dropped and the new one goes last, so with [x(1), y(2)],
        // upserting x'(1) gives [y(2), x'(1)].
        newList.removeAll { getId(it) == getId(entity) }
        newList.add(entity)
        save(newList)
    }

    fun removeById(id: String) {
        val list = getAll() ?: listOf()
        val newList = list.toMutableList()
        newList.removeAll { getId(it) == id }
        save(newList)
    }


    fun removeEntities(entity: List<T>) {
        val list = getAll() ?: listOf()
        val newList = list.toMutableList()
        newList.removeAll { entity.map { getId(it) }.contains(getId(it)) }
        save(newList)
    }

    open fun append(entity: T) {
        val file = fileFor(dataKey)
        ensureFile(file)
        val content = encrypt(gson.toJson(entity))
        file.appendText("$content\n")
    }

    open fun save(entity: List<T>) {
        val file = fileFor(getKey(entity))
        ensureFile(file)
        val text = entity.joinToString("\n") {
            encrypt(serializeEntity(it))
        }
        // The trailing newline lets a later append start on its own line. An empty list leaves
        // just a newline, which loads back as an empty list rather than null.
        file.writeText("$text\n")
        Log.d("FileStore", "save ${file.absolutePath} $text")
    }

    open fun serializeEntity(entity: T): String {
        return gson.toJson(entity)
    }

    open fun getAll(): List<T>? {
        return load(dataKey)
    }

    open fun load(id: String): List<T>? {
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        return file.readLines().filter { it.isNotBlank() }
            .mapNotNull { parseItem(decrypt(it)) }
    }
}
