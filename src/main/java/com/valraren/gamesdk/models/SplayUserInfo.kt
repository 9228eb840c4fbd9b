/*
 * Builds account details from a get_user_info_by_name JSON reply with deserialize and passes them
 * between Android components as a Parcelable. The nullable hasPassword keeps three states:
 * unknown, false and true. Both the JSON reading and the parcel format preserve all three.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * Account details returned by get_user_info_by_name, used to pick the recovery or delete route.
 */
class SplayUserInfo : Parcelable {
    var userName: String? = null
    var mobile: String? = null
    var email: String? = null
    var hasPassword: Boolean? = null

    constructor() {}

    /**
     * Reads fields in writeToParcel's order; hasPassword travels as -1 (null), 0 or 1.
     */
    protected constructor(`in`: Parcel) {
        userName = `in`.readString()
        mobile = `in`.readString()
        email = `in`.readString()
        // For example, false is written as 0 and reads back here as 0 == 1, which is false; only a
        // negative flag restores null.
        val flag = `in`.readInt()
        hasPassword = if (flag < 0) null else flag == 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userName)
        dest.writeString(mobile)
        dest.writeString(email)
        // An int keeps null apart from false, which a single written boolean could not do.
        dest.writeInt(if (hasPassword == null) -1 else if (hasPassword!!) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayUserInfo?> =
            object : Parcelable.Creator<SplayUserInfo?> {
                override fun createFromParcel(`in`: Parcel): SplayUserInfo? {
                    return SplayUserInfo(`in`)
                }

                override fun newArray(size: Int): kotlin.Array<SplayUserInfo?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Reads data{username, mobile, email, has_password}. Returns null without "data";
         * hasPassword stays null when has_password is absent.
         */
        fun deserialize(json: JSONObject): SplayUserInfo? {
            val data = json.optJSONObject("data") ?: return null
            val userInfo = SplayUserInfo()
            userInfo.userName = data.optString("username")
            userInfo.mobile = data.optString("mobile")
            userInfo.email = data.optString("email")
            // Checked first because optBoolean returns false for an absent key, which would lose
            // the unknown state; a present value that is neither true nor "true" still reads as
            // false.
            if (data.has("has_password")) {
                userInfo.hasPassword = data.optBoolean("has_password")
            }
            return userInfo
        }
    }
}
