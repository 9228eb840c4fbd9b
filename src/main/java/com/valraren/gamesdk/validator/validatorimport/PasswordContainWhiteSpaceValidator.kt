/*
 * Rejects a value that holds any whitespace character.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

/**
 * Fails when the value contains any whitespace, e.g. "abc 123".
 */
class PasswordContainWhiteSpaceValidator(c: Context) : AbstractValidator(c, DEFAULT_ERROR_MESSAGE) {

    override fun isValid(value: String): Boolean {
        // isWhitespace also matches tabs and line breaks; an empty value passes because none finds
        // nothing.
        return value.none { it.isWhitespace() }
    }

    companion object {
        private val DEFAULT_ERROR_MESSAGE: Int = R.string.validator_password_white_space
    }
}
