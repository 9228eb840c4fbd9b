/*
 * Builds and shows the SDK's modal alert dialogs, mostly from inflated layouts with a transparent
 * window background, and routes their button taps back to the caller. Each method makes the dialog
 * non-cancelable and shows it only when the context is an Activity that is not finishing. A
 * non-Activity context fails the cast inside the try, so nothing is shown and the exception is
 * logged or dropped. Layout buttons dismiss the dialog before calling CustomDialogOnClick.onClick,
 * which turns the tapped view's id into a positive or negative callback. With a null listener
 * those buttons neither dismiss nor call back. The object holds no state besides its log tag.
 */
package com.valraren.gamesdk.widgets

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

/*===============================================
 * Custom Dialog Manager
 ===============================================*/
object DialogManager {
    private val TAG = DialogManager::class.java.simpleName
    /*
     * An dialog có 1 button
     */
    fun showPositiveDialog(context: Context, title: String?, message: CharSequence?,
                           listener: DialogInterface.OnClickListener?) {
        // Shows a stock title and message with a single OK button; both texts may be null.
        val builder = AlertDialog.Builder(context)

        builder.setTitle(title)
        builder.setMessage(message)

        // A null listener is replaced by one that only dismisses, so the OK button always has a
        // handler.
        var listenerCallback = listener

        if (listener == null) {
            listenerCallback = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
        }

        builder.setPositiveButton(R.string.ok, listenerCallback)
        builder.setCancelable(false)

        // The Activity cast throws for any other context; the catch drops it silently and no
        // dialog appears.
        try {
            if (!(context as Activity).isFinishing) {
                builder.show()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Shows the remove-user layout with the message in lbl_content; only btn_ok is wired, so the
     * listener sees the positive callback.
     */
    fun showPositiveDialogRemoveUser(context: Context, title: String?,
                                     message: CharSequence?, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)

        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater
                .inflate(R.layout.dialog_remove_user, null)

        // The view is set before show() and looked up afterwards, so the listeners bind to the
        // views the shown dialog actually displays.
        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                // The transparent window background lets the layout's own shape be the only
                // visible frame.
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(false)

                val btn_ok = dialogView.findViewById<Button>(R.id.btn_ok)
                val lbl_content = dialogView.findViewById<TextView>(R.id.lbl_content)
                lbl_content.text = message.toString()
                btn_ok.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }

                // Started only once the dialog is shown and the OK handler attached, and it is
                // handed the live dialog and view rather than the builder.
                RemoveUserTimer(btn_ok, context, listener, dialog, dialogView).start()
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
    }

    /**
     * A null context fails at context!! below, outside the try, so the exception reaches the
     * caller instead of being caught.
     */
    fun showUpdateInfoDialog(context: Context?,
                             listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)

        val inflater = context!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater
                .inflate(R.layout.dialog_update_info, null)

        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(false)
                val btn_ok = dialogView.findViewById<Button>(R.id.btn_ok)
                val btn_guest_login = dialogView
                        .findViewById<Button>(R.id.btn_guest_login)
                // btn_ok reaches the listener's onPositiveClick through the id check in
                // CustomDialogOnClick.
                btn_ok.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }

                // btn_guest_login is neither btn_ok nor btn_call, so this tap reaches
                // onNegativeClick.
                btn_guest_login.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
    }

    /**
     * Shows the locked-account layout with a cancel and a call button; exceptions after the cast
     * are dropped without a log.
     */
    fun showLockedAccountDialog(context: Context?, message: String?,
                                listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)

        val inflater = context!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater
                .inflate(R.layout.dialog_locked_account, null)

        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                // A null or empty message leaves whatever text the layout defines in lbl_content.
                if (!TextUtils.isEmpty(message)) {
                    val lbl_content = dialogView
                            .findViewById<TextView>(R.id.lbl_content)

                    lbl_content.text = message
                }
                val btn_cancel = dialogView
                        .findViewById<Button>(R.id.btn_cancel)
                val btn_call = dialogView.findViewById<Button>(R.id.btn_call)
                // btn_cancel maps to onNegativeClick; btn_call below maps to onPositiveClick.
                btn_cancel.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)

                    }
                }
                btn_call.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)

                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Same flow as showLockedAccountDialog, but inflated from activity_image_button.
     */
    fun showIngameButtonDialog(context: Context?, message: String?,
                               listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)
        // The !! throws outside the try when getInstance returns null, so this method needs the
        // network helper to exist first.
        SplayNetworkHelper.getInstance()!!
        SplayPrefHelper.getInstance(context)
        val inflater = context!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // This layout must contain lbl_content, btn_cancel and btn_call. A missing id makes the
        // first use of its view throw inside the try, and the error is swallowed.
        val dialogView = inflater
                .inflate(R.layout.activity_image_button, null)

        builder.setView(dialogView)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                if (!TextUtils.isEmpty(message)) {
                    val lbl_content = dialogView
                            .findViewById<TextView>(R.id.lbl_content)

                    lbl_content.text = message
                }
                val btn_cancel = dialogView
                        .findViewById<Button>(R.id.btn_cancel)
                val btn_call = dialogView.findViewById<Button>(R.id.btn_call)
                // Both handlers dismiss and then delegate; which callback fires depends only on
                // the id of the tapped button.
                btn_cancel.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)

                    }
                }
                btn_call.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)

                    }
                }
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Reuses the update-info layout with new texts: btn_ok becomes the bind-account action
     * (positive) and btn_guest_login the cancel action (negative).
     */
    fun showGuestLoginRemindDialog(context: Context?, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)

        val inflater = context!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater
                .inflate(R.layout.dialog_update_info, null)

        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {

                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                val lbl_content = dialogView
                        .findViewById<TextView>(R.id.lbl_content)

                // Set after show(), so the dialog never displays the layout's default text.
                lbl_content.text = context.getString(R.string.fast_login_account)

                val btnBindAccount = dialogView.findViewById<Button>(R.id.btn_ok)
                btnBindAccount.setText(R.string.btn_bind_account)
                val btnCancel = dialogView
                        .findViewById<Button>(R.id.btn_guest_login)

                btnBindAccount.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }

                btnCancel.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception" + e.message)
        }
    }

    /**
     * Like showGuestLoginRemindDialog, but with a non-null context and texts chosen by the app
     * language.
     */
    fun showGuestLoginPaymentDialog(context: Context, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)

        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater
                .inflate(R.layout.dialog_update_info, null)

        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {

                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                val lbl_content = dialogView.findViewById<TextView>(R.id.lbl_content)
                val btnBindAccount = dialogView.findViewById<Button>(R.id.btn_ok)
                val btnCancel = dialogView.findViewById<Button>(R.id.btn_guest_login)

                // TextUtils.equals accepts null, so a language of "vi" picks the _vi strings while
                // "en", null or any other value picks the default ones.
                if (TextUtils.equals(LocaleManager.getLanguage(context), "vi")) {
                    btnBindAccount.setText(context.getText(R.string.btn_bind_account_vi))
                    btnCancel.setText(context.getText(R.string.cancel_vi))
                    lbl_content.text = context.getString(R.string.lbl_fast_login_warning_vi)
                } else {
                    lbl_content.text = context.getString(R.string.lbl_fast_login_warning)
                    btnBindAccount.setText(context.getText(R.string.btn_bind_account))
                    btnCancel.setText(context.getText(R.string.cancel))
                }

                // Positive path: btn_ok id, so onClick calls onPositiveClick after the dismiss.
                btnBindAccount.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }

                btnCancel.setOnClickListener { v ->
                    if (listener != null) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }

    /**
     * Callback for the layout-based dialogs; implementers override only the callbacks they need,
     * since all three methods have bodies.
     */
    interface CustomDialogOnClick {
        /**
         * Example: a tap on btn_call runs onPositiveClick, while btn_cancel or btn_guest_login run
         * onNegativeClick. Overriding onClick itself skips this mapping.
         */
        fun onClick(v: View) = if (v.id == R.id.btn_ok || v.id == R.id.btn_call) onPositiveClick() else onNegativeClick()
        fun onPositiveClick() {}
        fun onNegativeClick() {}
    }
}
