/*
 * Turns a release over the end icon into a listener call. setActionIconId places the icon in the
 * end slot, and onTouchEvent tests each release against it.
 */
package com.valraren.gamesdk.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.DrawableRes
import com.google.android.material.textfield.TextInputEditText

/**
 * A text field with an action icon at its end; a tap on the icon goes to the listener, a tap
 * elsewhere edits the text as usual.
 */
class ActionTextInputEditText : TextInputEditText {
    private var actionListener: EditTextActionListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setActionIconId(@DrawableRes iconId: Int) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconId, 0)
    }

    fun setListener(listener: EditTextActionListener?) {
        actionListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index 2 is the end slot that setActionIconId fills.
        val icon = compoundDrawablesRelative[2]
        // Only ACTION_UP is tested, so down and move events still reach the editor.
        if (icon != null && actionListener != null && event.action == MotionEvent.ACTION_UP) {
            // In right-to-left layouts the end slot is on the left; e.g. with 16 px left padding
            // and a 48 px icon, releases at x up to 64 count as icon taps.
            val onIcon = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                event.x <= paddingLeft + icon.bounds.width()
            } else {
                event.x >= width - paddingRight - icon.bounds.width()
            }
            if (onIcon) {
                actionListener!!.onActionClick(this)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
