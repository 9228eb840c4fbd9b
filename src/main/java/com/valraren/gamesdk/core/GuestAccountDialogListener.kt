/*
 * Handles the two buttons of the guest-account dialog. Both buttons log an analytics click,
 * broadcast "com.splay.login.success" locally with the session under "com.valraren.gamesdk.user",
 * and show a welcome message with the session's user name. The OK button first opens
 * AuthenActivity with Constants.SPLAY_PROFILE_UPDATE set to true, so the game learns about the
 * login at the same time as the profile screen appears. A click on any other view id does nothing.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

internal class GuestAccountDialogListener(private val session: SplaySession) :
    DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                AnalyticsHelper.sendEvent(
                    "guest_account_dialog", "click",
                    "ok"
                )
                val intent = Intent(SplayGameSDK.appContext!!, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean(Constants.SPLAY_PROFILE_UPDATE, true)
                intent.putExtras(bundle)
                SplayGameSDK.appContext!!.startActivity(intent)

                // Receivers match on this action string and read the session from this extra key,
                // so both strings must stay the same as in the other dialog listeners.
                val broadcastIntent = Intent("com.splay.login.success")
                val broadcastBundle = Bundle()
                broadcastBundle.putParcelable("com.valraren.gamesdk.user", session)
                broadcastIntent.putExtras(broadcastBundle)
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!)
                    .sendBroadcast(broadcastIntent)
                Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
            }
            // The button logs "cancel", yet the login still completes as a guest with the same
            // broadcast as the OK button.
            R.id.btn_guest_login -> {
                AnalyticsHelper.sendEvent(
                    "guest_account_dialog", "click",
                    "cancel"
                )
                val intent = Intent("com.splay.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", session)
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(intent)
                Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
            }
        }
    }
}
