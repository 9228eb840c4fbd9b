/*
 * Holds one banner entry (id, url, link and two Long start and end values) and passes it between
 * Android components through a Parcel. writeToParcel flattens the five fields, and CREATOR
 * rebuilds an immutable Banner from them.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class Banner : Parcelable {
    val id: Int
    val url: String
    val link: String
    val startDateInt: Long
    val endDateInt: Long

    constructor(id: Int, url: String, link: String, startDateInt: Long, endDateInt: Long) {
        this.id = id
        this.url = url
        this.link = link
        this.startDateInt = startDateInt
        this.endDateInt = endDateInt
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is id, url, link, startDateInt, endDateInt; any change here needs the same
     * change in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(url)
        out.writeString(link)
        out.writeLong(startDateInt)
        out.writeLong(endDateInt)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Banner?> =
            object : Parcelable.Creator<Banner?> {
                override fun createFromParcel(parcel: Parcel): Banner? {
                    // Values are read positionally. The !! on each string turns a null read from
                    // the Parcel into a NullPointerException instead of a Banner.
                    return Banner(
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readLong(),
                        parcel.readLong()
                    )
                }

                // The platform uses this to size Banner arrays, and each slot starts as null.
                override fun newArray(size: Int): kotlin.Array<Banner?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
