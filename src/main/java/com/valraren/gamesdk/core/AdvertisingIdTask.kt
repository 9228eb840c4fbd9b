/*
 * Looks up the device advertising id off the main thread and saves it in the SDK's preferences,
 * then asks Firebase Installations for the installation id and saves that too. The advertising id
 * lookup blocks, which is why it runs in doInBackground. If the lookup fails or yields no id,
 * nothing is saved and the empty string is returned. The installation id arrives later through a
 * listener, after this task has finished. onPostExecute ignores the result.
 */
package com.valraren.gamesdk.core

import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.installations.FirebaseInstallations
import java.io.IOException

internal class AdvertisingIdTask : AsyncTask<Void, Void, String>() {
    protected override fun doInBackground(vararg voids: Void): String {
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            // Any of the three caught failures leaves adInfo null, and that case is handled in the
            // next block.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplayGameSDK.appContext!!)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        var adsId = ""
        try {
            // A null adInfo or null id throws here, and the catch below turns it into an early
            // return of "".
            adsId = adInfo!!.id!!
        } catch (e: NullPointerException) {
            e.printStackTrace()
            // No advertising id: nothing is stored
            return adsId
        }
        try {
            Log.i(SplayGameSDK.TAG, "advertId = $adsId")
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.setGoogleAdvertising(adsId)
            // This listener may fire after doInBackground has returned. On failure it stores "" so
            // that no earlier installation id is left in place.
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i("Installations", "Installation ID: " + task.result)
                    SplayGameSDK.defaultInstance!!.preferenceHelper!!.setInstanceId(task.result.toString())
                } else {
                    Log.e("Installations", "Unable to get Installation ID")
                    SplayGameSDK.defaultInstance!!.preferenceHelper!!.setInstanceId("")
                }
            }
        } catch (e: NullPointerException) {
            // A missing defaultInstance or preferenceHelper lands here, and the advertising id is
            // still returned even though it was not saved.
            e.printStackTrace()
        }
        return adsId
    }

    override fun onPostExecute(adsId: String) {}
}
