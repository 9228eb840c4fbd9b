package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.inviteFacebook. The SDK flow reports no recipients, so a caller that
 * passes only the id reports 0.
 */
interface OnInviteFacebookListener {
    fun onSuccess(inviteId: String?, numberRecipent: Int = 0)

    fun onError(message: String?)
}
