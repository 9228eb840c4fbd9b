/*
 * Checks values against a regular expression; setPattern must run before the first isValid call.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException
import java.util.regex.Pattern

/**
 * Passes when the whole value matches the pattern given to setPattern.
 */
class RegExpValidator(c: Context, errorMessageRes: Int) : AbstractValidator(c, errorMessageRes) {
    /**
     * Null until setPattern runs; a later call replaces it.
     */
    private var mPattern: Pattern? = null

    fun setPattern(pattern: String) {
        // Compiling at once makes a malformed pattern throw PatternSyntaxException here, not
        // during validation.
        mPattern = Pattern.compile(pattern)
    }

    @Throws(ValidatorException::class)
    override fun isValid(value: String): Boolean {
        val pattern = mPattern ?: throw ValidatorException("No pattern set")
        return pattern.matcher(value).matches()
    }
}
