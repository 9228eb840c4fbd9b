package com.valraren.gamesdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayTransResult

/**
 * Receives the SDK's local broadcasts (LocalBroadcastManager) and hands each one to the matching
 * callback. The game registers a subclass for the six actions below.
 */
abstract class SplayReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        when (intent.action) {
            "com.splay.login.success" ->
                extras?.getParcelable<SplaySession>("com.valraren.gamesdk.user")?.let { onLoginSuccess(it) }
            "com.splay.login.cancel" -> onLoginCancel()
            "com.splay.login.error" -> onLoginError(extras?.getString("com.splay.gamesdk.error"))
            "com.splay.logout.success" -> onLogoutSuccess()
            "com.splay.logout.error" -> onLogoutError(extras?.getString("com.splay.gamesdk.error"))
            // The error key carries "success" or the reason of the failure.
            "com.splay.purchase.finished" -> onPurchaseFinished(
                extras?.getString("com.valraren.gamesdk.transaction.error"),
                extras?.getParcelable("com.valraren.gamesdk.transaction.result")
            )
        }
    }

    abstract fun onLoginSuccess(userInfo: SplaySession)

    abstract fun onLoginCancel()

    abstract fun onLoginError(message: String?)

    abstract fun onPurchaseFinished(purchaseType: String?, result: SplayTransResult?)

    abstract fun onLogoutSuccess()

    abstract fun onLogoutError(message: String?)
}
