/*
 * Rejects input when a plain text field and a TextInputLayout's inner edit text hold the same
 * non-empty string, and shows a string-resource error on the layout. Both constructors make the
 * second field the error target and take the context from it. isValid reads both texts fresh on
 * each call, and getSource returns the layout that shows the error.
 */
package com.valraren.gamesdk.validator.validateimport

import android.content.Context
import android.text.TextUtils
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

class AppCompatNotEqualValidate : AbstractValidate {
    private var mFirstField: TextView
    private var mSecondField: TextInputLayout
    // The error message is shown on mSecondField
    private var mSourceView: TextInputLayout
    private var mContext: Context
    // String resource of the error message
    private val mErrorMessage: Int

    constructor(field1: TextView, field2: TextInputLayout) {
        mFirstField = field1
        mSecondField = field2
        mSourceView = field2
        mContext = mSourceView.context
        mErrorMessage = DEFAULT_ERROR_MESSAGE
    }

    constructor(field1: TextView, field2: TextInputLayout, errorMessageResource: Int) {
        mFirstField = field1
        mSecondField = field2
        mSourceView = field2
        mContext = mSourceView.context
        mErrorMessage = errorMessageResource
    }

    override fun isValid(): Boolean {
        val text1 = mFirstField.getText().toString()
        // The layout must wrap an EditText, otherwise the !! throws a NullPointerException.
        val text2 = mSecondField.editText!!.text.toString()
        // An empty first field always passes, so "" against "" returns true, while "abc" against
        // "abc" fails.
        if (isNotEmpty(text1) && text1 == text2) {
            mSourceView.error = mContext.getString(mErrorMessage)
            return false
        }
        return true
    }

    fun getSource(): TextInputLayout {
        return mSourceView
    }

    private fun isNotEmpty(text: String): Boolean {
        return !TextUtils.isEmpty(text)
    }

    companion object {
        private val DEFAULT_ERROR_MESSAGE: Int = R.string.validator_username_different_from_pass
    }
}
