/*
 * Carries one payment amount between Android components as a Parcelable; writeToParcel and the
 * Parcel constructor, reached through CREATOR, move the three doubles in one fixed order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One amount of a payment option and the game currency it buys.
 */
class SplayPaymentAmount : Parcelable {
    var amount: Double = 0.0
    var gameCurrencyAmount: Double = 0.0
    var promotion: Double = 0.0

    constructor() {}

    /**
     * Reads amount, gameCurrencyAmount and promotion in writeToParcel's order; a mismatch would
     * swap values silently, since all three are doubles.
     */
    protected constructor(`in`: Parcel) {
        amount = `in`.readDouble()
        gameCurrencyAmount = `in`.readDouble()
        promotion = `in`.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(amount)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentAmount?> =
            object : Parcelable.Creator<SplayPaymentAmount?> {
                override fun createFromParcel(`in`: Parcel): SplayPaymentAmount? {
                    return SplayPaymentAmount(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<SplayPaymentAmount?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
