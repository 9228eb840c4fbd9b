package com.valraren.gamesdk.helper

import android.content.Context
import android.util.Log

/**
 * SDK logger. Info and debug lines are written only while the config's showLog flag
 * (enableLogging) is on; errors are always written.
 */
class SplayLogHelper(context: Context) {
    private val preferenceHelper = SplayPrefHelper.getInstance(context)

    fun info(tag: String, msg: String) {
        if (preferenceHelper.enableLogging) {
            Log.i(tag, msg)
        }
    }

    fun debug(tag: String, msg: String) {
        if (preferenceHelper.enableLogging) {
            Log.d(tag, msg)
        }
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
