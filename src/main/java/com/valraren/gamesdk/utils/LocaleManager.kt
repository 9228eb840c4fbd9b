package com.valraren.gamesdk.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The language the player chose in the SDK, stored as a language code ("vi", "en"). "" means none
 * was chosen and the device language applies.
 */
object LocaleManager {
    private const val LANGUAGE_KEY = "language"

    fun getLanguage(context: Context?): String {
        return if (context == null) "" else SharedPrefHelper.readString(context, LANGUAGE_KEY, "")
    }

    /**
     * Returns a context whose resources use the stored language, for attachBaseContext.
     */
    fun setLocale(context: Context): Context {
        val language = getLanguage(context)
        if (language.isEmpty()) {
            return context
        }
        return updateResources(context, language)
    }

    /**
     * Stores the language and applies it to the context's resources at once.
     */
    fun setNewLocale(context: Context, language: String) {
        SharedPrefHelper.writeString(context, LANGUAGE_KEY, language)
        updateResources(context, language)
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }
}
