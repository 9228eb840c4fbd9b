package com.valraren.gamesdk.validator

import com.valraren.gamesdk.validatorimport.AbstractValidate

/**
 * Runs its validates in the order they were added and stops at the first that fails, so only
 * that field shows an error.
 */
class Form {
    private val mValidates = ArrayList<AbstractValidate>()

    fun addValidates(validate: AbstractValidate) {
        mValidates.add(validate)
    }

    fun validate(): Boolean {
        for (validate in mValidates) {
            if (!validate.isValid()) {
                return false
            }
        }
        return true
    }
}
