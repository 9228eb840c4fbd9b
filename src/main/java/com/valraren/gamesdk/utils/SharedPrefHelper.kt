/*
 * Wraps one private SharedPreferences file, VALRAREN_SDK_PREFERENCES, with typed read and write
 * helpers and a few key names. Every call looks the file up again from the given Context. Writes
 * use commit, so they block until the value is stored and return whether storing succeeded.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPrefHelper {

    private val TAG = SharedPrefHelper::class.java.simpleName
    const val PREF_NAME = "VALRAREN_SDK_PREFERENCES"
    const val MODE = Context.MODE_PRIVATE

    private fun getPreferences(context: Context?): SharedPreferences {
        // A null context throws IllegalArgumentException with this message, so the readers that
        // accept a nullable Context still fail on null.
        requireNotNull(context) { "Context must not be null" }
        return context.getSharedPreferences(PREF_NAME, MODE)
    }

    private fun getEditor(context: Context?): SharedPreferences.Editor {
        return getPreferences(context).edit()
    }

    fun writeInteger(context: Context, key: String, value: Int): Boolean {
        val editor = getEditor(context)
        return editor.putInt(key, value).commit()
    }

    fun readInteger(context: Context?, key: String?, defValue: Int): Int {
        return getPreferences(context).getInt(key, defValue)
    }

    fun writeBoolean(context: Context, key: String?, value: Boolean?): Boolean {
        val editor: SharedPreferences.Editor = getEditor(context)
        // A null value throws NullPointerException here before anything is written.
        return editor.putBoolean(key, value!!).commit()
    }

    fun readBoolean(context: Context?, key: String?, defValue: Boolean): Boolean {
        return getPreferences(context).getBoolean(key, defValue)
    }

    fun writeString(context: Context, key: String?, value: String?): Boolean {
        return getEditor(context).putString(key, value).commit()
    }

    fun readString(context: Context?, key: String?, defValue: String?): String {
        // The string template turns a null result into the text "null". For example, a missing key
        // with defValue null returns "null" rather than null.
        return "${getPreferences(context).getString(key, defValue)}"
    }

    const val FIRST_OPEN = "FIRST_OPEN"
    const val FIRST_UPDATE = "FIRST_UPDATE"
    const val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"

    const val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL" //Hoàn thành màn Tutorial
    const val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"

    const val DEVICE_ID = "DEVICE_ID"

}
