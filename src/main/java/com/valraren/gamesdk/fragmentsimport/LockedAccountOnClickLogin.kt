package com.valraren.gamesdk.fragmentsimport

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * Buttons of the locked-account dialog shown after an account login. The dialog is already
 * dismissed; "call" opens the dialer with the support hotline, "cancel" leaves the login screen as
 * it is.
 */
open class LockedAccountOnClickLogin(protected val fragment: LoginFragment) : DialogManager.CustomDialogOnClick {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_call -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call")
                val activity = fragment.activity ?: return
                val mobile = SharedPrefHelper.readString(activity, "mobile", "")
                try {
                    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile")))
                } catch (anfe: ActivityNotFoundException) {
                    anfe.printStackTrace()
                }
            }
            R.id.btn_cancel -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
            }
        }
    }
}
