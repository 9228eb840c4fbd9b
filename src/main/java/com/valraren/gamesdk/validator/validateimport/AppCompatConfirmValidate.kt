package com.valraren.gamesdk.validator.validateimport

import android.content.Context
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

/**
 * Passes when the confirmation holds exactly the password's text; the error is shown on the
 * confirmation field.
 */
class AppCompatConfirmValidate : AbstractValidate {
    private val mPasswordField: TextInputLayout
    private val mConfirmField: TextInputLayout
    private val mContext: Context
    private val mErrorMessage: Int

    constructor(password: TextInputLayout, confirm: TextInputLayout) {
        mPasswordField = password
        mConfirmField = confirm
        mContext = mConfirmField.context
        mErrorMessage = CONFIRM_ERROR_MESSAGE
    }

    override fun isValid(): Boolean {
        // Both layouts must contain an EditText, otherwise the !! throws.
        val password = mPasswordField.editText!!.text.toString()
        val confirm = mConfirmField.editText!!.text.toString()
        if (password == confirm) {
            mConfirmField.error = null
            return true
        }
        mConfirmField.error = mContext.getString(mErrorMessage)
        return false
    }

    companion object {
        private val CONFIRM_ERROR_MESSAGE: Int = R.string.validator_confirm_password
    }
}
