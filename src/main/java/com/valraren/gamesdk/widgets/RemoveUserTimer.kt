package com.valraren.gamesdk.widgets

import android.app.AlertDialog
import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.Button

/**
 * Counts down on the OK button of the account-removed dialog. When the time is up and the dialog
 * is still open, it closes the dialog and clicks OK for the player, so the removed account is
 * logged out either way.
 */
class RemoveUserTimer(
    private val btnOk: Button,
    context: Context,
    private val listener: DialogManager.CustomDialogOnClick?,
    private val dialog: AlertDialog,
    dialogView: View
) : CountDownTimer(COUNTDOWN_MS, TICK_MS) {
    private val label: CharSequence = btnOk.text

    override fun onTick(millisUntilFinished: Long) {
        btnOk.text = "$label (${(millisUntilFinished + TICK_MS - 1) / TICK_MS})"
    }

    override fun onFinish() {
        btnOk.text = label
        if (dialog.isShowing) {
            dialog.dismiss()
            listener?.onClick(btnOk)
        }
    }

    companion object {
        private const val COUNTDOWN_MS = 5000L
        private const val TICK_MS = 1000L
    }
}
