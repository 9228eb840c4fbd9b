package com.valraren.gamesdk.validator

import android.util.Log
import android.widget.TextView
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException

/**
 * Checks the text of one field with its validators, in the order they were added. The first that
 * fails puts its message on the field; when all pass, the error is cleared.
 */
open class Validate<T : TextView>(protected val mSourceView: T) : AbstractValidate() {
    private val mValidators = ArrayList<AbstractValidator>()

    fun addValidator(validator: AbstractValidator) {
        mValidators.add(validator)
    }

    override fun isValid(): Boolean {
        val value = mSourceView.text.toString()
        for (validator in mValidators) {
            val valid = try {
                validator.isValid(value)
            } catch (e: ValidatorException) {
                Log.e(TAG, "isValid - ValidatorException = " + e.message)
                false
            }
            if (!valid) {
                showError(validator.message)
                return false
            }
        }
        showError(null)
        return true
    }

    protected open fun showError(message: String?) {
        mSourceView.error = message
    }

    companion object {
        private val TAG = Validate::class.java.simpleName
    }
}
