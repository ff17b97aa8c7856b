package com.syvonix.lib.applet.db.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A domain's certificate (Base64 DER) as the store server hands it out. It crosses into the
 * applet process in a list, so it is Parcelable.
 */
data class DomainCrt(
    val domain: String,
    val crt: String,
    val expired: Boolean
) : Parcelable {

    /**
     * Write order is domain, crt, expired (1 or 0); createFromParcel reads in that same order, so
     * change both together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(domain)
        dest.writeString(crt)
        dest.writeInt(if (expired) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DomainCrt> {
        /**
         * A null string comes back empty, and any int other than 1 reads as not expired.
         */
        override fun createFromParcel(source: Parcel): DomainCrt =
            DomainCrt(source.readString().orEmpty(), source.readString().orEmpty(), source.readInt() == 1)

        override fun newArray(size: Int): Array<DomainCrt?> = arrayOfNulls(size)
    }
}
