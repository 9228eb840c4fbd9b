/*
 * Wraps android.util.Log so tags carry the "splay_" prefix and the chattier levels can be switched
 * off. Debug and verbose calls need LOGGING_ENABLED and a low enough LOG_LEVEL, info calls need
 * only LOGGING_ENABLED, and warning and error calls are always written.
 */
package com.valraren.gamesdk.helper

import android.util.Log

/**
 * Log for android.
 */
object LogUtils {

    private val LOG_PREFIX = "splay_"
    private val LOG_PREFIX_LENGTH = LOG_PREFIX.length
    private val MAX_LOG_TAG_LENGTH = 23

    var LOG_LEVEL = Log.DEBUG

    /**
     * Starts false because the string is compared with itself, so only warnings and errors appear
     * until this is set to true.
     */
    var LOGGING_ENABLED = !"release".equals("release", ignoreCase = true)

    fun makeLogTag(str: String): String {
        // Keeps the tag within 23 characters. Names of up to 17 characters pass whole and longer
        // ones are cut to 16, so a 20-character name gives a 22-character tag.
        return if (str.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1)
        } else LOG_PREFIX + str

    }

    /**
     * Don't use this when obfuscating class names!
     */
    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    /**
     * The two-argument forms throw on a null msg through !!, while the forms taking a Throwable
     * pass msg on unchanged.
     */
    fun LOGD(tag: String?, msg: String?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, msg!!)
        }
    }

    fun LOGD(tag: String?, msg: String?, e: Throwable?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, msg, e)
        }
    }

    fun LOGV(tag: String?, msg: String?) {
        // With the default LOG_LEVEL of Log.DEBUG this test fails, so verbose output also needs
        // LOG_LEVEL set to Log.VERBOSE.
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, msg!!)
        }
    }

    fun LOGV(tag: String?, msg: String?, e: Throwable?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, msg, e)
        }
    }

    fun LOGI(tag: String?, msg: String?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, msg!!)
        }
    }

    fun LOGI(tag: String?, msg: String?, e: Throwable?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, msg, e)
        }
    }

    fun LOGW(tag: String?, msg: String?) {
        Log.w(tag, msg!!)
    }

    fun LOGW(tag: String?, msg: String?, e: Throwable?) {
        Log.w(tag, msg, e)
    }

    fun LOGE(tag: String?, msg: String?) {
        Log.e(tag, msg!!)
    }

    fun LOGE(tag: String?, msg: String?, e: Throwable?) {
        Log.e(tag, msg, e)
    }
}
