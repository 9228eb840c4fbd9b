/*
 * Carries one purchasable product between Android components as a Parcelable: writeToParcel
 * flattens the four fields in a fixed order, and CREATOR rebuilds an object through the Parcel
 * constructor, which reads them back in that same order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A Google Play product allowed by get_inapp_product.aspx, with the game currency it grants.
 */
class InAppPurchaseItem : Parcelable {
    var productId: String? = null
    var price: String? = null
    var gameCurrencyAmount: Double = 0.0
    var promotion: Double = 0.0

    constructor() {}

    /**
     * Reads two strings and then two doubles, matching writeToParcel; swapping any read here
     * shifts every later field.
     */
    protected constructor(`in`: Parcel) {
        productId = `in`.readString()
        price = `in`.readString()
        gameCurrencyAmount = `in`.readDouble()
        promotion = `in`.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(price)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InAppPurchaseItem?> =
            object : Parcelable.Creator<InAppPurchaseItem?> {
                override fun createFromParcel(`in`: Parcel): InAppPurchaseItem? {
                    return InAppPurchaseItem(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<InAppPurchaseItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
