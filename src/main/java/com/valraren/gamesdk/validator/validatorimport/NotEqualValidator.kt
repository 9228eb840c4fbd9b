package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import android.text.TextUtils
import com.valraren.gamesdk.validatorimport.AbstractValidator

/**
 * Fails when the value is non-empty and exactly equal, case included, to the given text.
 */
class NotEqualValidator(c: Context, private val mOther: String?, errorMessageRes: Int) :
    AbstractValidator(c, errorMessageRes) {

    override fun isValid(value: String): Boolean {
        return TextUtils.isEmpty(value) || value != mOther
    }
}
