/*
 * Requires a checkbox to be ticked. On every call, isValid sets or clears the checkbox's own error
 * text using a fixed string resource, and source exposes the checkbox as a TextView.
 */
package com.valraren.gamesdk.validator.validateimport

import android.content.Context
import android.widget.CheckBox
import android.widget.TextView
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

class CheckBoxValidate:AbstractValidate {
    private val mFirstField: CheckBox
    private val mContext: Context
    private val mErrorMessage: Int

    constructor(field1: CheckBox) {
        mFirstField = field1
        mContext = mFirstField.context
        mErrorMessage = DEFAULT_ERROR_MESSAGE
    }

    val source: TextView
        get() = mFirstField

    override fun isValid(): Boolean {
        if (mFirstField.isChecked) {
            // Clearing the error on success removes any message left by an earlier failed check.
            mFirstField.error = null
            return true
        } else {
            mFirstField.error = mContext.getString(mErrorMessage)
            return false
        }

    }

    companion object {
        private val DEFAULT_ERROR_MESSAGE = R.string.checkbox_validator
    }
}
