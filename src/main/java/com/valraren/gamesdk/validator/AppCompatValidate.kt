package com.valraren.gamesdk.validator

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Checks the text of the layout's EditText and shows the error on the layout itself. The layout
 * must already hold its EditText.
 */
class AppCompatValidate(private val mLayout: TextInputLayout) : Validate<EditText>(mLayout.editText!!) {

    override fun showError(message: String?) {
        mLayout.error = message
    }
}
