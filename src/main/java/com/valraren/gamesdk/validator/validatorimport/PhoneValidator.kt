package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R
import java.util.regex.Pattern

/**
 * Passes on a phone number of 8 to 15 digits, with an optional leading "+", e.g. "0912345678".
 * Spaces around it are ignored.
 */
class PhoneValidator(c: Context) : AbstractValidator(c, DEFAULT_ERROR_MESSAGE) {

    override fun isValid(value: String): Boolean {
        return PHONE_PATTERN.matcher(value.trim()).matches()
    }

    companion object {
        private val DEFAULT_ERROR_MESSAGE: Int = R.string.validator_phone
        private val PHONE_PATTERN: Pattern = Pattern.compile("^\\+?\\d{8,15}$")
    }
}
