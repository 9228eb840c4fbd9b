package com.valraren.gamesdk.fragmentsimport

import android.view.View
import com.facebook.login.LoginManager

/**
 * Locked-account dialog after a Facebook login: also logs out of Facebook, so the locked
 * account's token is not kept and the next tap asks again.
 */
class LockedAccountOnClickFacebook(fragment: LoginFragment) : LockedAccountOnClickLogin(fragment) {

    override fun onClick(v: View) {
        LoginManager.getInstance().logOut()
        super.onClick(v)
    }
}
