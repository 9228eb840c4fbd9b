package com.valraren.gamesdk.fragmentsimport

import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Locked-account dialog after a Google login: also signs out of Google, so the next tap shows
 * the account picker again.
 */
class LockedAccountOnClickGoogle(fragment: LoginFragment) : LockedAccountOnClickLogin(fragment) {

    override fun onClick(v: View) {
        val activity = fragment.activity
        if (activity != null) {
            GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        }
        super.onClick(v)
    }
}
