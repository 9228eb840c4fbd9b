/*
 * Describes a currency and country pair with an optional list of SplayPaymentAmount values,
 * carried through a Parcel. A flag byte in front of the list marks whether it is present.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentOption : Parcelable {
    var currency: String? = null
    var country: String? = null
    var amounts: List<SplayPaymentAmount>? = null

    constructor() {}

    protected constructor(`in`: Parcel) {
        currency = `in`.readString()
        country = `in`.readString()
        // Only a flag of 0x01 means a list follows. Any other byte leaves amounts null, so an
        // empty list comes back empty and only a null list stays null.
        if (`in`.readByte().toInt() == 0x01) {
            // amounts is typed as a read-only List, so a concrete ArrayList is created here for
            // readList to fill.
            amounts = ArrayList<SplayPaymentAmount>()
            `in`.readList(
                amounts!!,
                SplayPaymentAmount::class.java.classLoader
            )
        } else {
            amounts = null
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(currency)
        dest.writeString(country)
        // The flag is written before the list so the reader knows whether to call readList at all.
        if (amounts == null) {
            dest.writeByte((0x00.toByte()))
        } else {
            dest.writeByte((0x01.toByte()))
            dest.writeList(amounts)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentOption?> =
            object : Parcelable.Creator<SplayPaymentOption?> {
                override fun createFromParcel(`in`: Parcel): SplayPaymentOption? {
                    return SplayPaymentOption(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<SplayPaymentOption?>? {
                    return arrayOfNulls(size)
                }
            }
    }
}
