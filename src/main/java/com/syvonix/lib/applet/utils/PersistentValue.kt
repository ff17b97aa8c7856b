/*
 * Backs a delegated property with one shared preferences file. The type of the default value picks
 * the typed getter used for reads, and the type of the written value picks the putter.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under [key]; reads give [default] until a value
 * is written. Supports String, Int, Long, Float and Boolean.
 */
class PersistentValue<T>(
    context: Context,
    private val key: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    private val prefs = context.applicationContext.getSharedPreferences("applet_persistent_values", Context.MODE_PRIVATE)

    /**
     * If a stored value has another type than the default, the typed getter throws. A null default
     * matches no branch and throws here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(key, default)
        is Int -> prefs.getInt(key, default)
        is Long -> prefs.getLong(key, default)
        is Float -> prefs.getFloat(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> throw IllegalArgumentException("unsupported type of $key")
    } as T

    /**
     * apply() saves in the background without blocking. A null value matches no branch and throws
     * before anything is stored.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        prefs.edit().apply {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                else -> throw IllegalArgumentException("unsupported type of $key")
            }
        }.apply()
    }
}
