/*
 * Two callbacks for the rate-app result; either message may be null.
 */
package com.valraren.gamesdk.callback

/**
 * Result of SplayGameSDK.rateApp.
 */
interface OnrateappListener {
    fun onSuccess(successMsg: String?)

    fun onError(errorMsg: String?)
}
