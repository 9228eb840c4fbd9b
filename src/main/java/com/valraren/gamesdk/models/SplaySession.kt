package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * Logged-in account as the gateway returns it under "data". Fields are public for the Java shell.
 * accountType is 0 for a normal account and 1 for a guest account.
 */
class SplaySession : Parcelable {
    @JvmField
    var userId: String? = null
    @JvmField
    var userName: String? = null
    @JvmField
    var accessToken: String? = null
    @JvmField
    var email: String? = null
    @JvmField
    var accountType: Int = 0

    constructor() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected constructor(`in`: Parcel) {
        userId = `in`.readString()
        userName = `in`.readString()
        accessToken = `in`.readString()
        email = `in`.readString()
        accountType = `in`.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(accessToken)
        dest.writeString(email)
        dest.writeInt(accountType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplaySession?> =
            object : Parcelable.Creator<SplaySession?> {
                override fun createFromParcel(`in`: Parcel): SplaySession? {
                    return SplaySession(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<SplaySession?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Reads data{user_id, username, access_token, email, account_type} of a login, register
         * or device-check reply. Returns null when "data" or its user_id is missing.
         */
        fun deserialize(json: JSONObject): SplaySession? {
            val data = json.optJSONObject("data") ?: return null
            if (data.optString("user_id").isEmpty()) {
                return null
            }
            val session = SplaySession()
            session.userId = data.optString("user_id")
            session.userName = data.optString("username")
            session.accessToken = data.optString("access_token")
            session.email = data.optString("email")
            session.accountType = data.optInt("account_type")
            return session
        }
    }
}
