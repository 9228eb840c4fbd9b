package com.valraren.gamesdk.widgets

import android.view.View

/**
 * Tap on the action icon of an ActionTextInputEditText.
 */
interface EditTextActionListener {
    fun onActionClick(v: View)
}
