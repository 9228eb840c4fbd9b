/*
 * Builds a transaction from a from_inapp.aspx JSON reply with deserialize and lets it cross
 * Android components as a Parcelable, where writeToParcel and the Parcel constructor move the two
 * strings in one fixed order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * Transaction recorded by from_inapp.aspx, handed to the game with com.splay.purchase.finished.
 */
class SplayTransResult : Parcelable {
    var transactionId: String? = null
    var amount: String? = null

    constructor() {}

    /**
     * Reads transactionId and then amount, the order that writeToParcel uses.
     */
    protected constructor(`in`: Parcel) {
        transactionId = `in`.readString()
        amount = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transactionId)
        dest.writeString(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayTransResult?> =
            object : Parcelable.Creator<SplayTransResult?> {
                override fun createFromParcel(`in`: Parcel): SplayTransResult? {
                    return SplayTransResult(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<SplayTransResult?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Reads data{transaction_id, amount}. Returns null without "data".
         */
        fun deserialize(json: JSONObject): SplayTransResult? {
            val data = json.optJSONObject("data") ?: return null
            val result = SplayTransResult()
            // optString yields "" for an absent key, so a "data" object lacking transaction_id or
            // amount still gives a result, with those fields empty rather than null.
            result.transactionId = data.optString("transaction_id")
            result.amount = data.optString("amount")
            return result
        }
    }
}
