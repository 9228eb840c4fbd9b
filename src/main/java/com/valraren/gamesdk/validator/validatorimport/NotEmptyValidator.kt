package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import android.text.TextUtils
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

/**
 * Fails on an empty value or one made only of spaces.
 */
class NotEmptyValidator(c: Context) : AbstractValidator(c, DEFAULT_ERROR_MESSAGE) {

    override fun isValid(value: String): Boolean {
        return !TextUtils.isEmpty(value.trim())
    }

    companion object {
        private val DEFAULT_ERROR_MESSAGE: Int = R.string.validator_empty
    }
}
