package com.syvonix.lib.applet.ipc

import android.os.Parcel
import android.os.Parcelable

/**
 * Names one applet activity: its process, task, activity class and applet. Calls of
 * AppletProcessApi carry it so that only that activity acts on them.
 */
class AppletProcess(
    val pid: Int,
    val taskId: Int,
    val activityName: String?,
    val appId: String?
) : Parcelable {

    /**
     * Order pid, taskId, activityName, appId must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pid)
        dest.writeInt(taskId)
        dest.writeString(activityName)
        dest.writeString(appId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AppletProcess> {
            // Null strings stay null here.
            override fun createFromParcel(source: Parcel) =
                AppletProcess(source.readInt(), source.readInt(), source.readString(), source.readString())

            override fun newArray(size: Int): Array<AppletProcess?> = arrayOfNulls(size)
        }
    }
}
