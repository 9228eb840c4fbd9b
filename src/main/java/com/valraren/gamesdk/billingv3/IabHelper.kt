package com.valraren.gamesdk.billingv3

import android.content.Intent

/**
 * What is left of the v3 in-app billing helper. Purchases now go through the Play BillingClient,
 * so this helper starts no purchase flow: it owns no request code and handles no result.
 */
class IabHelper {

    /**
     * Returns whether the result belonged to a purchase flow of this helper; never, here.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    fun disposeWhenFinished() {
    }
}
