/*
 * Receives each refreshed Firebase Cloud Messaging token and passes it on to the AppsFlyer and
 * AdBrix SDKs, then sets AdBrix push icon and notification options.
 */
package com.valraren.gamesdk.utils

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.igaworks.v2.core.AdBrixRm

class MyNewFirebaseManager: FirebaseMessagingService() {

    companion object {
        private val TAG = MyNewFirebaseManager::class.java.simpleName
    }
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("sonnt", "MyNewFirebaseManager")
        Log.i(TAG, "onNewToken = $token")
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
        AdBrixRm.setRegistrationId(token)
        // The same drawable name is given for both icon arguments.
        AdBrixRm.setPushIconStyle(this, "ic_stat_onesignal_default.png", "ic_stat_onesignal_default.png", AdBrixRm.PushColor.YELLOW)
        AdBrixRm.setNotificationOption(this, -2, -1)
    }
}
