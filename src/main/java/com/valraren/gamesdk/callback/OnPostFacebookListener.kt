package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.postFacebook; a cancelled share also arrives through onError.
 */
interface OnPostFacebookListener {
    fun onSuccess(postId: String?)

    fun onError(message: String?)
}
