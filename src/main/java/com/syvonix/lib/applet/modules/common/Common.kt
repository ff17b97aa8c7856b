package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.syvonix.lib.applet.report.EventRecorder

/** The SDK's one Gson. */
@JvmField
val gSon: Gson = Gson()

/**
 * These getters return the same shared instances as the fields above them.
 */
fun getGSon(): Gson = gSon

/** The Android version name, e.g. "14". */
@JvmField
val AndroidSystemVersion: String = Build.VERSION.RELEASE.orEmpty()

fun getAndroidSystemVersion(): String = AndroidSystemVersion

/** The one recorder of report events. */
@JvmField
internal val eventRecorder: EventRecorder = EventRecorder()

/**
 * Every caller records into this one instance.
 */
internal fun getEventRecorder(): EventRecorder = eventRecorder

/** The permission a receiver of the SDK's broadcasts must hold. */
fun broadcastPermission(context: Context?): String? = context?.let { "${it.packageName}.permission.APPLET_BROADCAST" }
