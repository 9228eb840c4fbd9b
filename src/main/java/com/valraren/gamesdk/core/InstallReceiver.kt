/*
 * Records where an app install came from, using two independent paths that one broadcast triggers.
 * When the broadcast carries extras, onReceive first opens an asynchronous Play Install Referrer
 * connection. That connection's listener later reports the referrer URL and its timestamps to
 * AnalyticsHelper. Without waiting for it, onReceive then handles a legacy INSTALL_REFERRER
 * broadcast: it decodes the "referrer" extra, reports it, and saves an agency id and the decoded
 * string in SplayPrefHelper. Any exception thrown while setting up either path is caught and
 * printed, so none escapes onReceive.
 */
package com.valraren.gamesdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Utils

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

class InstallReceiver : BroadcastReceiver() {
    companion object {
        internal val TAG = InstallReceiver::class.java.simpleName
        private val EXPECTED_PARAMETERS =
            arrayOf("utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign", "gclid")
    }

    private val gaId = ""

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive")
        try {
            if (intent.extras != null) {
                val referrerClient = InstallReferrerClient.newBuilder(context.applicationContext).build()
                // startConnection returns at once and the listener below runs later, by which time
                // the legacy referrer handling further down has usually already run.
                referrerClient.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                Log.i(TAG, "Connection established.")
                                // Connection established.
                                val response = referrerClient.installReferrer
                                val referrerUrl = response.installReferrer
                                // Both timestamps are in seconds, as the property names state, and
                                // are put into the event map unchanged.
                                val referrerClickTime = response.referrerClickTimestampSeconds
                                val appInstallTime = response.installBeginTimestampSeconds

                                val map = mutableMapOf<String, Any>()
                                map["referrerUrl"] = referrerUrl
                                map["referrerClickTime"] = referrerClickTime
                                map["appInstallTime"] = appInstallTime
                                AnalyticsHelper.sendEventInstallFromGG("install_from_GG", map)

                                Log.i(TAG, "endConnection")
                                // End the connection
                                referrerClient.endConnection()
                            }

                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                // API not available on the current Play Store app.
                                Log.i(TAG, "API not available on the current Play Store app.")
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                // Connection couldn't be established.
                                Log.i(TAG, "Connection couldn't be established.")
                            }
                        }
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                    }
                })

                val referrerMap = HashMap<String, String>()

                // Only this action takes the legacy path; any other broadcast with extras still
                // starts the referrer client above and then does nothing more.
                if (intent.action == "com.android.vending.INSTALL_REFERRER") {
                    val referrer = intent.getStringExtra("referrer")
                    if (TextUtils.isEmpty(referrer)) {
                        // Returning here does not cancel the referrer connection already started
                        // above, so its event can still be sent.
                        return
                    }

                    try {
                        // The whole referrer is URL-decoded once before splitting, so an encoded
                        // separator such as %26 becomes a real "&" and is split on.
                        val referralString = URLDecoder.decode(referrer, "utf-8")
                        AnalyticsHelper.prepareAnalytics(context.applicationContext)
                        AnalyticsHelper.sendEvent("install_receiver", "", referralString)
                        // Split the referrer into key=value pairs
                        val pairs = referralString.split("&")
                        for (pair in pairs) {
                            // Example: "utm_source=abc&utm_medium=cpc&x" gives utm_source=abc and
                            // utm_medium=cpc, while "x" has no "=" and is skipped; "a=b=c" stores
                            // only "b" under "a".
                            val keyValue = pair.split("=")
                            if (keyValue.size > 1) {
                                referrerMap[keyValue[0]] = keyValue[1]
                            }
                        }
                        // A missing or empty utm_source falls back to Utils.getAgencyId, so the
                        // stored agency id comes from the referrer only when the referrer names a
                        // source.
                        var agencyId = referrerMap["utm_source"]
                        if (TextUtils.isEmpty(agencyId)) {
                            agencyId = Utils.getAgencyId(context)
                        }
                        val prefHelper = SplayPrefHelper.getInstance(context)!!
                        prefHelper.setAgencyId(agencyId)
                        prefHelper.setReferrer(referralString)
                    } catch (e: UnsupportedEncodingException) {
                        // Decoding happens first, so a failure here means no analytics event is
                        // sent and nothing is written to preferences for this broadcast.
                        return
                    }

                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
