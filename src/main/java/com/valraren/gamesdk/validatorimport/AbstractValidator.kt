/*
 * Base for validators that check a single string, keeping a context and an error message built
 * once at construction from either a resource id or literal text.
 */
package com.valraren.gamesdk.validatorimport

import android.content.Context

abstract class AbstractValidator {
    var context: Context
    val message: String
    private var mErrorMessageRes: Int = 0

    constructor(c: Context, errorMessageRes: Int) {
        context = c
        mErrorMessageRes = errorMessageRes
        message = context.getString(mErrorMessageRes)
    }

    constructor(c: Context, errorMessageString: String) {
        context = c
        message = errorMessageString
    }

    @Throws(ValidatorException::class)
    abstract fun isValid(value: String): Boolean
}
