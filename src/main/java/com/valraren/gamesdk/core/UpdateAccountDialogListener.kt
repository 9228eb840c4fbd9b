/*
 * Handles the two buttons of the update-account dialog. OK logs a click, opens the account page in
 * whatever activity handles ACTION_VIEW, then broadcasts "com.splay.login.success" with the
 * session and shows a welcome message. The other button logs "cancel" and only sends the
 * broadcast, with no welcome message. Any other view id is ignored.
 */
package com.valraren.gamesdk.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

internal class UpdateAccountDialogListener(private val session: SplaySession) : DialogManager.CustomDialogOnClick {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                try {
                    // If no activity can open this URI, startActivity throws before the broadcast
                    // is sent. The catch then skips both the broadcast and the welcome message for
                    // the OK button.
                    val browserIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://account.example"))
                    SplayGameSDK.appContext!!.startActivity(browserIntent)
                    val broadcastIntent = Intent("com.splay.login.success")
                    val broadcastBundle = Bundle()
                    broadcastBundle.putParcelable("com.valraren.gamesdk.user", session)
                    broadcastIntent.putExtras(broadcastBundle)
                    LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcastIntent)
                    Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
                } catch (anfe: ActivityNotFoundException) {
                    anfe.printStackTrace()
                }
            }
            R.id.btn_guest_login -> {
                AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                // Same action and extra key as the OK branch, so receivers handle both buttons
                // alike.
                val intent = Intent("com.splay.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", session)
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(intent)
            }
        }
    }

}
