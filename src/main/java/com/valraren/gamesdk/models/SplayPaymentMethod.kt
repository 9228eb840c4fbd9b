/*
 * Groups a named payment method and its notice text with a list of SplayPaymentOption and a list
 * of InAppPurchaseItem, and carries them through a Parcel. Each list is written behind a one-byte
 * flag, 0x01 when present and 0x00 when null, so the reading constructor can restore null rather
 * than an empty list. Elements are written with writeList and read back using their element
 * class's class loader.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentMethod : Parcelable {
    var name: String? = null
    var notice: String? = null
    var paymentOptions: ArrayList<SplayPaymentOption>? = null
    var gpItems: ArrayList<InAppPurchaseItem>? = null

    /**
     * This public no-argument constructor lets callers create an instance and set the fields
     * directly.
     */
    constructor() {}

    protected constructor(`in`: Parcel) {
        name = `in`.readString()
        notice = `in`.readString()
        // The read order must match writeToParcel: name, notice, the options flag and list, then
        // the items flag and list.
        if (`in`.readByte().toInt() == 0x01) {
            paymentOptions = ArrayList<SplayPaymentOption>()
            // readList appends into the list just created. The element class loader lets the
            // Parcel find that class when rebuilding each entry.
            `in`.readList(paymentOptions!!, SplayPaymentOption::class.java.classLoader)
        } else {
            paymentOptions = null
        }
        if (`in`.readByte().toInt() == 0x01) {
            gpItems = ArrayList<InAppPurchaseItem>()
            `in`.readList(gpItems!!, InAppPurchaseItem::class.java.classLoader)
        } else {
            gpItems = null
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(notice)
        // For example, null options with two items write 0x00, then 0x01 followed by the
        // two-element list.
        if (paymentOptions == null) {
            dest.writeByte((0x00.toByte()))
        } else {
            dest.writeByte((0x01.toByte()))
            dest.writeList(paymentOptions)
        }
        if (gpItems == null) {
            dest.writeByte((0x00.toByte()))
        } else {
            dest.writeByte((0x01.toByte()))
            dest.writeList(gpItems)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentMethod?> =
            object : Parcelable.Creator<SplayPaymentMethod?> {
                override fun createFromParcel(`in`: Parcel): SplayPaymentMethod? {
                    return SplayPaymentMethod(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<SplayPaymentMethod?>? {
                    return arrayOfNulls(size)
                }
            }
    }
}
