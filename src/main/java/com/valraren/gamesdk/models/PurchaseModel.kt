/*
 * Models one purchase record, built either from a JSON response through getList or from a Parcel
 * through CREATOR. getList walks the "data" array and copies each object's keys into a new
 * instance made by the private constructor. The Parcel constructor and writeToParcel move the same
 * five string fields in one shared order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class PurchaseModel : Parcelable {
    var accountid: String? = null
    var transaction_id: String? = null
    var amount: String? = null
    var payment_type: String? = null
    var currency: String? = null
    var eventName: String? = null

    /**
     * Reads transaction_id, amount, payment_type, currency and then eventName, which is the order
     * writeToParcel writes them. Reordering one side without the other shifts every value into the
     * wrong field.
     */
    protected constructor(`in`: Parcel) {
        transaction_id = `in`.readString()
        amount = `in`.readString()
        payment_type = `in`.readString()
        currency = `in`.readString()
        eventName = `in`.readString()
    }

    /**
     * Being private, this constructor means outside code gets instances only through getList or
     * CREATOR.
     */
    private constructor() {}

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transaction_id)
        dest.writeString(amount)
        dest.writeString(payment_type)
        dest.writeString(currency)
        dest.writeString(eventName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseModel?> =
            object : Parcelable.Creator<PurchaseModel?> {
                override fun createFromParcel(`in`: Parcel): PurchaseModel? {
                    return PurchaseModel(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<PurchaseModel?>? {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Returns an empty list when "data" is missing, is not an array or has no elements. It
         * returns null only when a JSONException occurs, for example when an element is not a JSON
         * object.
         */
        fun getList(json: JSONObject): List<PurchaseModel>? {
            val list: MutableList<PurchaseModel> = ArrayList()
            try {
                val jsArray = json.optJSONArray("data")
                jsArray?.let {
                    var i = 0
                    val l = it.length()
                    // This guard is needed because the do-while body runs before its condition.
                    // With l = 0 it would call getJSONObject(0) and throw.
                    if (l > 0) {
                        do {
                            val js = it.getJSONObject(i++)
                            val model = PurchaseModel()
                            // optString gives a non-null String even when the key is absent, so
                            // the parsed fields are never null.
                            model.transaction_id = js.optString("transactionId")
                            model.amount = js.optString("purchaseAmount")
                            model.payment_type = js.optString("paymentType")
                            model.currency = js.optString("currency")
                            model.eventName = js.optString("eventName")
                            list.add(model)
                        } while (i < l)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // Any models already parsed are discarded, so the caller gets null rather than a
                // partial list.
                return null
            }
            return list
        }
    }
}
