package com.valraren.gamesdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.igaworks.v2.core.AdBrixRm
import com.igaworks.v2.core.application.AbxActivityHelper
import com.igaworks.v2.core.application.AbxActivityLifecycleCallbacks
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.ArrayList
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is protected, so callers get the instance from init or getInstance; the fields
 * below stay null until init assigns them, and most methods dereference them with !!.
 */
class SplayGameSDK protected constructor() {
    /**
     * Kept on the instance so showLoginForm can call init again with the same keys, and so both
     * configuration listeners can write them back to preferences after the configuration is
     * parsed.
     */
    var apiKey: String? = null
    var sandboxApiKey: String? = null

    /**
     * Assigned in init; the network helper carries every server request below, and its listeners
     * are the private factory methods of this class.
     */
    var nwHelper: SplayNetworkHelper? = null
    /**
     * Assigned first in init because nearly every later step, including the manifest readers and
     * the one-shot event trackers, reads or writes it through defaultInstance.
     */
    var preferenceHelper: SplayPrefHelper? = null
    /**
     * Null until onGetConfigSuccess or onGetConfigError assigns it; savedUserServer checks it for
     * null, while the login-screen paths read its loginMethods with !!.
     */
    var configuration: SplayConfig? = null
    var logger: SplayLogHelper? = null
    var autoLogin = true

    /**
     * Built by openDialog during init and rebuilt and shown by the fallback in savedUserServer;
     * most response listeners call closeDialog, which dismisses it only while it is showing.
     */
    private var dialog: ProgressDialog? = null

    /**
     * The three analytics handles are set in init and read through defaultInstance by
     * trackFirstOpen, sendEventToServer, sendEventScreen and ping_info, so none of those may run
     * before init.
     */
    private var fbLogger: AppEventsLogger? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        const val TAG = "SplayGameSDK"
        /**
         * The in-game button and banner methods act only when the stored serviceId differs from 0;
         * onGetConfigSuccess stores the serviceId taken from the configuration.
         */
        private const val SERVICEID_DEFAULT: Long = 0

        /**
         * Event names sent to the analytics libraries and the server; trackEvent accepts six of
         * them, while FIRST_OPEN, EVENT_SCREEN and PING are used by trackFirstOpen,
         * sendEventScreen and ping_info.
         */
        private const val VTC_COMPLETE_CREATE_ROLE = "vtc_complete_create_role"
        private const val VTC_COMPLETE_EXTRACT_OBB = "vtc_complete_extract_obb"
        private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
        private const val VTC_COMPLETE_FIRST_OPEN = "vtc_complete_first_open"
        private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
        private const val VTC_COMPLETE_LOAD_ROLE = "vtc_complete_load_role"
        private const val VTC_COMPLETE_LOAD_SDK = "vtc_complete_load_sdk"
        private const val VTC_COMPLETE_LOAD_SERVER_LIST = "vtc_complete_load_server_list"
        private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"
        private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
        private const val VTC_EVENT_SCREEN = "vtc_event_screen"
        private const val VTC_PING = "vtc_ping"

        @JvmField
        @Volatile
        var defaultInstance: SplayGameSDK? = null

        /**
         * The Activity handed to init, replaced on every init call; it is the context for toasts,
         * dialogs, broadcasts and startActivityForResult, and the annotation silences the lint
         * warning about keeping an Activity in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        var appContext: Activity? = null
            protected set

        /**
         * Replaced by each inviteFacebook or postFacebook call, so only the most recent Facebook
         * request receives results; handleActivityResult forwards non-login activity results to
         * it.
         */
        private var mFbCallBackManager: CallbackManager? = null
        private var isConnectInternet = true
        /**
         * 4 is the login value tested in onSuccessBanner; showImageActivityWhenCall sets 5.
         */
        private var local = 4
        /**
         * Set true by showImageActivityWhenLogin and showImageActivityWhenCall and cleared by the
         * first banner response; onFailedBanner leaves it set, so a later banner response can
         * still open a dialog.
         */
        private var isShowDialog = false

        /**
         * Precondition: init has run. Otherwise the null is only logged and the !! below throws
         * NullPointerException.
         */
        @Synchronized
        fun getInstance(): SplayGameSDK {
            if (defaultInstance == null) {
                Log.d(TAG, "SDK Instance is null")
            }
            return defaultInstance!!
        }

        /**
         * Order matters: preferenceHelper comes first because the trackers read it, the analytics
         * handles come before trackFirstOpen which dereferences them, and trackFBInstall comes
         * before trackFirstOpen so the useGTM flag it reads from the manifest is already stored.
         * Calling init again, as showLoginForm does, keeps the same instance but reassigns every
         * helper and reruns the trackers, whose one-shot events are guarded by preference flags.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Activity, apiKey: String?, sandboxApiKey: String?): SplayGameSDK {
            Log.i(TAG, "init")
            // Creates the instance only once; later calls keep the existing object and its
            // configuration and overwrite the helpers below.
            if (defaultInstance == null) {
                defaultInstance = SplayGameSDK()
            }
            // Set before the network helper, analytics preparation and AppsFlyer setup, which read
            // appContext rather than the context parameter.
            appContext = context

            defaultInstance!!.preferenceHelper = SplayPrefHelper.getInstance(context)
            AdvertisingIdTask().execute()
            defaultInstance!!.initCrashlytic(context)
            // Only builds the loading dialog; nothing shown here calls show on it, and closeDialog
            // dismisses it only if it is showing.
            defaultInstance!!.openDialog()
            defaultInstance!!.nwHelper =
                SplayNetworkHelper.getInstance()!!.init(appContext, apiKey, sandboxApiKey)
            AnalyticsHelper.prepareAnalytics(appContext)
            defaultInstance!!.fbLogger = AppEventsLogger.newLogger(appContext!!)
            defaultInstance!!.mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            defaultInstance!!.logger = SplayLogHelper(appContext!!)
            defaultInstance!!.mAppsFlyerLib = AppsFlyerLib.getInstance()

            VolleyHelper.getInstance(context)
            defaultInstance!!.apiKey = apiKey
            defaultInstance!!.sandboxApiKey = sandboxApiKey
            // A null key is stored as an empty string, so preferences never hold null for either
            // key.
            defaultInstance!!.setApiKeyPreference(apiKey)
            defaultInstance!!.setSandboxApiKeyPreference(sandboxApiKey)

            // Applies the saved language to the Activity's resources before any toast or dialog
            // text is loaded.
            setLanguage()

            // Runs after preferenceHelper is assigned, because a started AppsFlyer stores its id
            // and key there.
            trackAppsFlyerInstall(context)
            trackAdbrixInstall(context)

            defaultInstance!!.preferenceHelper!!.packageName = context.packageName
            Log.i(TAG, "packageName = " + context.packageName)

            // Look up the external IP in the background
            object : AsyncTask<Void, Void, String?>() {
                override fun doInBackground(vararg params: Void): String? {
                    return getExternalIpAddress()
                }
            }.execute()

            // Only sends the configuration request; its listeners assign configuration later, so
            // init returns before a configuration exists, and showLoginForm allows for that.
            defaultInstance!!.config()

            // Initialises the Facebook SDK and copies the manifest flags ingameButton and useGTM
            // plus the Facebook and ads ids into preferences.
            defaultInstance!!.trackFBInstall(context)

            // Fires the first-open events at most once per install; see trackFirstOpen.
            trackFirstOpen()

            return defaultInstance!!
        }

        /**
         * As in trackAppsFlyerInstall, a missing AdBrixRm key throws NullPointerException through
         * !!, which the catch logs, and AdBrix is not initialised. The lifecycle callbacks are
         * registered only after initializeSdk.
         */
        private fun trackAdbrixInstall(context: Activity) {
            Log.i(TAG, "trackAdbrixInstall")
            val ai: ApplicationInfo
            try {
                ai = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                // metaData is null when the manifest declares no meta-data at all; then AdBrix is
                // not initialised and nothing more is logged.
                val bundle = ai.metaData
                if (bundle != null) {
                    Log.i(TAG, "bundle not null")
                    val adBrixRmAppKey = bundle.getString("AdBrixRmAppKey")!!
                    val adBrixRmSecretKey = bundle.getString("AdBrixRmSecretKey")!!
                    // Both keys must be non-empty; an empty value skips AdBrix silently.
                    if (!TextUtils.isEmpty(adBrixRmAppKey) && !TextUtils.isEmpty(adBrixRmSecretKey)) {

                        Log.i(TAG, "adBrixRmAppKey = $adBrixRmAppKey")

                        AbxActivityHelper.initializeSdk(
                            context.application,
                            adBrixRmAppKey,
                            adBrixRmSecretKey
                        )

                        // Both upload thresholds are set to the smallest option AdBrixRm offers,
                        // before the push flag and the lifecycle callbacks are set.
                        AdBrixRm.setEventUploadCountInterval(AdBrixRm.AdBrixEventUploadCountInterval.MIN)
                        AdBrixRm.setEventUploadTimeInterval(AdBrixRm.AdBrixEventUploadTimeInterval.MIN)
                        // push 사용시 true로 설정
                        AdBrixRm.setPushEnable(true)

                        // registerActivityLifecycleCallbacks exists only from API level 14, which
                        // this check guards.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            context.application.registerActivityLifecycleCallbacks(
                                AbxActivityLifecycleCallbacks()
                            )
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            }

        }

        /**
         * Reads the AppsFlyer key from the manifest entry appflyer.key and, when it is non-empty,
         * initialises and starts AppsFlyer with appContext, then stores the AppsFlyer id and key
         * in preferences. A missing entry makes getString return null, the !! throws
         * NullPointerException, and the catch below logs it, so AppsFlyer is never started. The
         * conversion listener only logs what it receives.
         */
        private fun trackAppsFlyerInstall(context: Activity) {
            val conversionDataListener = object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
                    // orEmpty turns a null map into an empty one, so a null payload logs nothing.
                    for ((key, value) in conversionData.orEmpty()) {
                        Log.i(TAG, "Conversion attribute: key = $key")
                        Log.i(TAG, "Conversion value: value = $value")
                    }
                }

                override fun onConversionDataFail(errorMessage: String?) {
                    Log.i(TAG, "error getting conversion data: $errorMessage")
                }

                override fun onAppOpenAttribution(conversionData: Map<String, String>?) {
                    for (attrName in conversionData.orEmpty().keys) {
                        Log.i(TAG, "Conversion attribute: $attrName")
                        // The loop runs only over a non-null map, so this !! is reached only when
                        // conversionData is not null.
                        Log.i(TAG, "Conversion value: " + conversionData!![attrName])
                    }
                }

                override fun onAttributionFailure(errorMessage: String?) {
                    Log.i(TAG, "error onAttributionFailure : $errorMessage")
                }
            }

            val ai: ApplicationInfo
            try {
                ai = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = ai.metaData
                if (bundle != null) {
                    val appsFlyerKey = bundle.getString("appflyer.key")!!
                    if (!TextUtils.isEmpty(appsFlyerKey)) {

                        AppsFlyerLib.getInstance().init(
                            appsFlyerKey,
                            conversionDataListener,
                            appContext!!
                        )
                        // IMEI collection is turned off before start, so the setting is in place
                        // when tracking begins.
                        AppsFlyerLib.getInstance().setCollectIMEI(false)
                        AppsFlyerLib.getInstance().start(appContext!!)
                        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                        Log.i(TAG, "appsFlyerId = $appsFlyerId")
                        defaultInstance!!.preferenceHelper!!.appsFlyerId = appsFlyerId
                        defaultInstance!!.preferenceHelper!!.appsFlyerKey = appsFlyerKey
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            }

        }

        /**
         * Fires the first-open event once per install: an empty firstOpen preference means it has
         * not been sent, and the preference is set to first_open only after every call has
         * returned. If a call throws first, for example because an analytics handle is still null,
         * the flag stays empty and the next init tries again. AppsFlyer and AdBrix get the event
         * in both branches; with useGTM only Firebase also gets it, with a bundle; otherwise
         * Facebook, Firebase and the server get it.
         */
        private fun trackFirstOpen() {
            Log.i(TAG, "trackFirstOpen")
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpen)) {
                Log.i(TAG, "get first open")
                AppsFlyerLib.getInstance().logEvent(appContext, VTC_COMPLETE_FIRST_OPEN, null)
                Log.i(TAG, "trackFirstOpen_1")
                if (defaultInstance!!.preferenceHelper!!.useGTM) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                        VTC_COMPLETE_FIRST_OPEN,
                        Utils.getBundleAppsFlyer(appContext, VTC_COMPLETE_FIRST_OPEN, "")
                    )
                } else {
                    defaultInstance!!.fbLogger!!.logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                    // Both server listeners only log the reply, so a failed post is neither
                    // retried nor reflected in the firstOpen flag.
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                        VTC_COMPLETE_FIRST_OPEN,
                        onLoginSuccess(),
                        onLoginError(),
                        true
                    )
                }
                AdBrixRm.event(VTC_COMPLETE_FIRST_OPEN)
                defaultInstance!!.preferenceHelper!!.firstOpen = "first_open"
            }
        }

        /**
         * Must receive the host Activity's onActivityResult calls. For the login request only
         * RESULT_CANCELED does anything: it broadcasts com.splay.login.cancel. Every other request
         * code goes to the Facebook callback manager; while none exists, the !! throws and the
         * empty catch hides it.
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == Constants.RC_REQUEST_LOGIN) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    val closeLoginIntent = Intent("com.splay.login.cancel")
                    LocalBroadcastManager.getInstance(appContext!!)
                        .sendBroadcast(closeLoginIntent)
                }
            } else {
                try {
                    mFbCallBackManager!!.onActivityResult(requestCode, resultCode, data)
                } catch (ignored: Exception) {
                }

            }
        }

        // Analytics event log helpers

        fun logStartUpdateResourceEvent(context: Context?, userId: String?, success: Boolean) {
            // Each log helper prepares AnalyticsHelper with the given context when it is not yet
            // initialised, so these can be called whether or not init prepared it already, then
            // passes the values on unchanged.
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartUpdateResourceEvent(userId, success)
        }

        fun logCompletedUpdateResourceEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedUpdateResourceEvent(userId, success)
        }

        fun logStartTutorialEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartTutorialEvent(userId, success)
        }

        fun logCompletedTutorialEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }

        fun logInitiatedCheckoutEvent(
            context: Context?,
            productId: String?,
            paymentType: String?
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType)
        }

        fun logPurchaseEvent(
            context: Context?,
            productId: String?,
            paymentType: String?,
            purchaseAmount: Double
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            // The amount becomes a string under the fixed currency VND and the Firebase PURCHASE
            // event name; for example 20000.0 is sent as "20000.0", since Double.toString keeps
            // the decimal part.
            AnalyticsHelper.logPurchaseEvent(FirebaseAnalytics.Event.PURCHASE, productId, paymentType, purchaseAmount.toString(), "VND")
        }


        fun logAchievedLevelEvent(context: Context?, level: Long, userId: String?) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logAchievedLevelEvent(level, userId)
        }

        fun logSpentCreditsEvent(
            context: Context?,
            itemId: String?,
            virtualCurrencyName: String?,
            totalValue: Double
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logSpentCreditsEvent(itemId, virtualCurrencyName, totalValue)
        }

        /**
         * An empty saved language leaves both the JVM default locale and the Activity resources
         * unchanged; otherwise both switch to it, so strings loaded afterwards use that language.
         */
        private fun setLanguage() {
            val currentLanguage = LocaleManager.getLanguage(appContext)
            if (!TextUtils.isEmpty(currentLanguage)) {
                val myLocale = Locale(currentLanguage)
                Locale.setDefault(myLocale)
                val config = Configuration()
                config.locale = myLocale
                appContext!!.baseContext.resources.updateConfiguration(
                    config,
                    appContext!!.baseContext.resources.displayMetrics
                )
            }
        }

        /**
         * Serves as the reply listener for the event posts in trackFirstOpen and
         * sendEventToServer, and only logs. A reply missing code, message or data throws
         * JSONException at that field, so the fields after it are not logged.
         */
        private fun onLoginSuccess(): Listener<JSONObject> {
            return Listener { response ->
                try {
                    val code = response.getInt("code")
                    val message = response.getString("message")
                    val data = response.getString("data")
                    Log.i(TAG, "code = $code")
                    Log.i(TAG, "message = $message")
                    Log.i(TAG, "data = $data")
                    Log.i(TAG, "onResponse")
                } catch (e: JSONException) {
                    Log.e(TAG, "JSONException " + e.message)
                }
            }
        }

        /**
         * Pairs with onLoginSuccess for the same event posts; the error itself is not logged.
         */
        private fun onLoginError(): ErrorListener {
            return ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }
        }


        /**
         * Returns an empty string when the network is unavailable or any exception occurs,
         * otherwise the first line of the reply, which is null if the reply is empty.
         */
        private fun getExternalIpAddress(): String? {

            if (!Utils.isNetworkAvailable(appContext)) {
                return ""
            }

            try {
                val whatismyip =
                    URL("https://checkip.amazonaws.com")

                var `in`: BufferedReader? = null
                // The try is an expression whose value is readLine's result; the finally closes
                // the reader whether or not reading threw, and a failure while closing is only
                // logged.
                val line: String? = try {
                    `in` = BufferedReader(InputStreamReader(whatismyip.openStream()))
                    `in`.readLine()
                } finally {
                    if (`in` != null) {
                        try {
                            `in`.close()    //should ensure that it is closed
                        } catch (e: IOException) {
                            Log.e(TAG, "IOException " + e.message)
                        }

                    }
                }
                return line

            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
                return ""
            }
        }
    }

    /**
     * One-shot per install: the FIRST_COMPLETE_LEVEL flag defaults to true and is set false before
     * the event is logged, so the first call with a context logs and every later call does
     * nothing. A null context returns without touching the flag.
     */
    fun trackFirstCompleteLevel(context: Context?, userId: String?, success: Boolean) {

        if (context != null && SharedPrefHelper.readBoolean(
                context,
                "FIRST_COMPLETE_LEVEL",
                true
            )
        ) {
            SharedPrefHelper.writeBoolean(context, "FIRST_COMPLETE_LEVEL", false)
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompleteFirstLevelEvent(userId, success)
        }
    }

    /**
     * Same one-shot pattern as trackFirstCompleteLevel, keyed on COMPLETE_TUTORIAL; unlike
     * logCompletedTutorialEvent in the companion, repeated calls do not log again.
     */
    fun trackCompleteTutorial(context: Context?, userId: String?, success: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(
                context,
                "COMPLETE_TUTORIAL",
                true
            )
        ) {
            Log.i(TAG, "trackCompleteTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }
    }

    /**
     * Same one-shot pattern, keyed on COMPLETE_OVER_TUTORIAL; once the flag is false, later calls
     * only write a log line.
     */
    fun trackCompleteOverTutorial(context: Context?, userId: String?, success: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(
                context,
                "COMPLETE_OVER_TUTORIAL",
                true
            )
        ) {
            Log.i(TAG, "trackCompleteOverTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_OVER_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedOverTutorialEvent(userId, success)
        } else {
            Log.i(TAG, "context must null")
        }
    }

    /**
     * Forwards only the six names matched below to sendEventToServer; a null or unknown name falls
     * through to the final log. AnalyticsHelper is prepared before the name is checked, so even an
     * unknown name initialises it.
     */
    fun trackEvent(context: Context?, eventName: String?) {
        Log.i(TAG, "trackEvent")
        if (context == null) {
            return
        }
        if (!AnalyticsHelper.isInitialized()) {
            AnalyticsHelper.prepareAnalytics(context)
        }
        if (eventName != null) {
            when (eventName) {

                // Each branch returns, so the final log runs only for names that match none of
                // them.
                VTC_COMPLETE_LOAD_SERVER_LIST -> {
                    sendEventToServer(context, VTC_COMPLETE_LOAD_SERVER_LIST)
                    return
                }

                VTC_COMPLETE_LOAD_SDK -> {
                    sendEventToServer(context, VTC_COMPLETE_LOAD_SDK)
                    return
                }

                VTC_COMPLETE_FIRST_UPDATE -> {
                    sendEventToServer(context, VTC_COMPLETE_FIRST_UPDATE)
                    return
                }

                VTC_COMPLETE_EXTRACT_OBB -> {
                    sendEventToServer(context, VTC_COMPLETE_EXTRACT_OBB)
                    return
                }

                VTC_COMPLETE_CREATE_ROLE -> {
                    sendEventToServer(context, VTC_COMPLETE_CREATE_ROLE)
                    return
                }

                VTC_COMPLETE_LOAD_ROLE -> {
                    sendEventToServer(context, VTC_COMPLETE_LOAD_ROLE)
                    return
                }
            }

        }
        Log.i(TAG, "Event name not exist")
    }

    /**
     * Sends each event at most once per install, using the event name itself as the
     * SharedPrefHelper flag key with default true. The flag is cleared before any send, so an
     * exception partway through is not retried. Example: vtc_complete_load_sdk sent twice logs
     * events on the first call, while the second finds the flag false and logs that it was already
     * called.
     */
    private fun sendEventToServer(context: Context?, eventName: String) {
        Log.i(TAG, "sentEventToServer")

        if (context != null && SharedPrefHelper.readBoolean(context, eventName, true)) {
            SharedPrefHelper.writeBoolean(context, eventName, false)
            AppsFlyerLib.getInstance().logEvent(appContext, eventName, null)

            defaultInstance!!.fbLogger!!.logEvent(eventName, null)

            // The first-update event also sends af_update through this instance's AppsFlyer
            // handle, using the application context held by the Facebook SDK, which trackFBInstall
            // initialises.
            if (VTC_COMPLETE_FIRST_UPDATE == eventName) {
                Log.i(TAG, "send event af_update")
                mAppsFlyerLib!!.logEvent(
                    FacebookSdk.getApplicationContext(),
                    "af_update",
                    null
                )
            }

            // Same split as trackFirstOpen: with useGTM, Firebase gets a bundle built by Utils;
            // otherwise Firebase gets the bare event and the server gets it too. AdBrix gets it
            // either way.
            if (defaultInstance!!.preferenceHelper!!.useGTM) {

                defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                    eventName,
                    Utils.getBundleAppsFlyer(appContext, eventName, "")
                )
            } else {

                defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, null)
                defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                    eventName,
                    onLoginSuccess(),
                    onLoginError(),
                    false
                )
            }
            AdBrixRm.event(eventName)
        } else {
            Log.i(TAG, "$eventName have been called one time")
        }
    }

    /**
     * The review request uses the given context, but the flow launches on appContext, which must
     * be an Activity. onSuccess is called whenever a launched flow completes; onError only when
     * the review request itself fails.
     */
    fun rateApp(context: Context?, onrateappListener: OnrateappListener) {
        Log.i(TAG, "rateApp")
        val manager = ReviewManagerFactory.create(context!!)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = request.result
                val flow =
                    manager.launchReviewFlow(appContext!!, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.

                    Log.i(TAG, "rateApp success")
                    onrateappListener.onSuccess("rateApp success")
                }
            } else {
                Log.i(TAG, "rateApp failed")
                onrateappListener.onError("rateApp failed")
            }
        }
    }

    /**
     * Returns the stored DEVICE_ID, or an empty string when the context is null or nothing is
     * stored.
     */
    fun getDeviceID(context: Context?): String {
        return if (context != null) SharedPrefHelper.readString(
            context,
            "DEVICE_ID",
            ""
        ) else ""
    }


    fun setEnableLog(enableLog: Boolean) {
        preferenceHelper!!.setEnableLogging(enableLog)
    }


    /**
     * Null is stored as an empty string with a warning, so the preference always holds a string.
     */
    fun setApiKeyPreference(apiKey: String?) {
        if (apiKey != null) {
            preferenceHelper!!.apiKey = apiKey
        } else {
            preferenceHelper!!.apiKey = ""
            Log.w(TAG, "apiKey is null")
        }
    }

    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        if (sandboxApiKey != null) {
            preferenceHelper!!.sandboxApiKey = sandboxApiKey
        } else {
            preferenceHelper!!.sandboxApiKey = ""
            Log.w(TAG, "SandboxApiKey is null")
        }
    }

    fun setServiceIDPreference(serviceId: Long) {
        preferenceHelper!!.serviceId = serviceId
    }

    /**
     * Unlike the other setters, tolerates a null preferenceHelper by logging instead of throwing.
     */
    fun setClientIp(clientIp: String) {
        Log.i(TAG, "setClientIp = $clientIp")
        if (preferenceHelper != null) {
            preferenceHelper!!.clientIp = clientIp
        } else {
            Log.e(TAG, "preferenceHelper null")
        }
    }

    /**
     * If no configuration has loaded yet, init runs again and savedUserServer runs 3000 ms later on
     * the main thread, which meanwhile takes the configuration's answer. savedUserServer handles a
     * configuration that is still null by broadcasting a login error.
     */
    fun showLoginForm() {
        Log.i(TAG, "#showLoginForm")

        // Offline, only a toast appears; no login broadcast is sent, so the game receives no
        // result for this call.
        if (Utils.isNetworkAvailable(appContext)) {

            if (configuration == null) {
                Log.i(TAG, "call again method init")
                // Reuses the existing instance, rereads the manifest, reruns the trackers and
                // sends a new configuration request.
                init(
                    appContext!!, defaultInstance!!.apiKey,
                    defaultInstance!!.sandboxApiKey
                )
                Handler(Looper.getMainLooper()).postDelayed({ savedUserServer() }, 3000)
                return
            }

            savedUserServer()

        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Creates a new callback manager, replacing any earlier one, and logs out first so the
     * Facebook login screen is shown again. Results arrive only if the host forwards activity
     * results to handleActivityResult. context must be an Activity: the cast throws
     * ClassCastException otherwise, and nothing here catches it.
     */
    fun inviteFacebook(context: Context?, listener: OnInviteFacebookListener) {
        mFbCallBackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().registerCallback(
            mFbCallBackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    listener.onSuccess("Login success")
                }

                override fun onCancel() {
                    listener.onError("Login cancel")
                }

                override fun onError(error: FacebookException) {
                    listener.onError("Exception " + error.message)
                }
            }
        )
        LoginManager.getInstance().logInWithReadPermissions(context as Activity, listOf("email", "public_profile"))
    }

    /**
     * Any exception, including a context that is not an Activity or a null link, reaches the
     * listener as onError. When ShareDialog cannot show link content, nothing is shown and the
     * listener is never called.
     */
    fun postFacebook(contentLink: String?, ctx: Context?, listener: OnPostFacebookListener?) {
        try {
            mFbCallBackManager = CallbackManager.Factory.create()
            val dlg = ShareDialog(ctx as Activity)
            dlg.registerCallback(
                mFbCallBackManager!!,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                        listener?.onSuccess("Post success")
                    }

                    override fun onCancel() {
                        listener?.onError("Post cancel")
                    }

                    override fun onError(error: FacebookException) {
                        listener?.onError("Exception " + error.message)
                    }
                }
            )
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val linkContent = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(contentLink))
                    .build()
                dlg.show(linkContent)
            }
        } catch (e: Exception) {
            if (listener != null) {
                listener.onError("Exception " + e.message)
            }
        }

    }

    // In game button
    fun showIngameButtonActivity() {
        // Needs both the manifest ingameButton flag and a stored serviceId other than 0; otherwise
        // returns without any feedback.
        logger!!.debug(TAG, "showIngameButtonActivity")
        Log.i(TAG, "")
        if (!defaultInstance!!.preferenceHelper!!.ingameButton) {
            return
        }

        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            // The app info stores the contact links and ranking flags the menu reads; a cached
            // reply and its refresh both arrive, so the menu opens once.
            var opened = false
            val open = {
                if (!opened) {
                    opened = true
                    Utils.showDialog("frag_show_ingame_button", appContext!!)
                }
            }
            // The error path opens the menu as well, while a successful reply opens it only when
            // SplayHelper.parseJsonGetConfig returns true.
            defaultInstance!!.nwHelper!!.requestConfigApp(
                defaultInstance!!.preferenceHelper!!.serviceId,
                Listener { if (SplayHelper.parseJsonGetConfig(appContext!!, it)) open() },
                ErrorListener { open() }
            )
        }
    }

    /**
     * Sets local to 4 and arms isShowDialog before the request, since onSuccessBanner reads both
     * when the reply arrives.
     */
    fun showImageActivityWhenLogin() {
        Log.i(TAG, "showImageActivityWhenLogin")
        if (!defaultInstance!!.preferenceHelper!!.ingameButton) {
            return
        }

        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            local = 4
            isShowDialog = true
            Log.i(TAG, "showImageActivityWhenLogin - 2")
            requestDataBanner()
        }
    }

    /**
     * The call-screen counterpart of showImageActivityWhenLogin, with the same two gates and local
     * set to 5.
     */
    fun showImageActivityWhenCall() {
        Log.i(TAG, "showImageActivityWhenCall")

        if (!defaultInstance!!.preferenceHelper!!.ingameButton) {
            return
        }

        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            local = 5

            isShowDialog = true
            Log.i(TAG, "showImageActivityWhenCall - 2")
            requestDataBanner()
        }
    }

    /**
     * Offline shows a toast. Otherwise the stored userName is required, since a null one throws at
     * the !!; the user-info reply goes to onCheckInfoSuccess, which opens the deletion screen.
     */
    fun deleteUser() {
        if (!Utils.isNetworkAvailable(appContext)) {
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            return
        }
        Log.i(TAG, "deleteUser")
        nwHelper!!.checkUserInfo(
            TAG,
            preferenceHelper!!.userName!!,
            onCheckInfoSuccess(),
            onCheckInfoError()
        )
    }

    /**
     * Requests banners for the stored serviceId; the reply goes to onSuccessBanner, which needs
     * local and isShowDialog set beforehand.
     */
    private fun requestDataBanner() {
        Log.i(TAG, "requestDataBanner")
        defaultInstance!!.nwHelper!!.requestDataBanner(
            preferenceHelper!!.serviceId,
            onSuccessBanner(), onFailedBanner()
        )
    }

    /**
     * isShowDialog makes this fire at most once per requestDataBanner call; later responses are
     * ignored until a show method sets the flag again. local is shared companion state, so the
     * response uses whichever value the last show method set: 5 shows the call dialog, 4 the login
     * dialog.
     */
    private fun onSuccessBanner(): Listener<JSONObject> {
        return Listener<JSONObject> { response ->
            Log.i(TAG, "onSuccessBanner = $response")
            if (isShowDialog) {
                isShowDialog = false
                Log.i(TAG, "local - $local")
                // local is passed to the parser as well as used below to pick which dialog opens.
                var listUrlThongBao = SplayHelper.parseJsonObjectListUrlShowImage(local, response)
                if (listUrlThongBao.size > 0) {
                    Log.i(TAG, "listUrlThongBao = " + listUrlThongBao.size)
                    // Collects banners whose counter for this user is still 0; only its size is
                    // used, to decide whether a dialog opens.
                    val listItem = ArrayList<Banner>()

                    //get time
                    if (!TextUtils.equals(
                            SharedPrefHelper.readString(
                                appContext,
                                preferenceHelper!!.userId + "_KEY_TIMER",
                                ""
                            ),
                            Utils.getDate(Utils.getLocalTime())
                        )
                    ) {
                        // The key userId_KEY_TIMER holds the date of the last reset. When it
                        // differs from today, including when it was never written, today's date is
                        // stored and each listed banner's counter key userId_bannerId is reset to
                        // 0. Example: user 42 and banner 7 use the keys 42_KEY_TIMER and 42_7.
                        SharedPrefHelper.writeString(
                            appContext!!,
                            preferenceHelper!!.userId + "_KEY_TIMER",
                            Utils.getDate(Utils.getLocalTime())
                        )
                        for (banner in listUrlThongBao) {
                            SharedPrefHelper.writeInteger(
                                appContext!!,
                                preferenceHelper!!.userId + "_" + banner.id,
                                0
                            )
                        }
                    }


                    for (banner in listUrlThongBao) {
                        Log.i(
                            TAG,
                            "vao 1 " + preferenceHelper!!.userId + "_" + banner.id
                        )
                        if (SharedPrefHelper.readInteger(
                                appContext,
                                preferenceHelper!!.userId + "_" + banner.id,
                                0
                            ) == 0
                        ) {
                            listItem.add(banner)
                            Log.i(TAG, "vao 2 ")
                        }
                    }

                    Log.i(TAG, "listItem = " + listItem.size)

                    // Opens a dialog only when at least one counter is 0; a local other than 4 or
                    // 5 opens none.
                    if (listItem.size != 0) {
                        if (local == 5) {
                            Utils.showDialog("frag_show_image_call", appContext!!)
                        } else if (local == 4) {
                            Utils.showDialog("frag_show_image_login", appContext!!)
                        }
                    } else {
                        Log.i(TAG, "---------------------")
                    }
                }
            }
        }
    }

    /**
     * Only logs, leaving isShowDialog set.
     */
    private fun onFailedBanner(): ErrorListener {
        return ErrorListener { error -> Log.e("devlog", "onFailedBanner = $error") }
    }

    /**
     * An account type other than 1 opens AuthenActivity on the payment screen with both ids. Type
     * 1 gets a dialog whose positive button calls logout(true), which can reopen the login screen
     * after a successful server logout, while the negative button does nothing.
     */
    fun buyInAppItem(productId: String, orderId: String) {

        logger!!.error("IAP", "$productId--$orderId")
        if (preferenceHelper!!.accountType != 1) {
            val intent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putString("fragment_name", "frag_payment")
            bundle.putString("order_id", orderId)
            bundle.putString("product_id", productId)
            intent.putExtras(bundle)
            appContext!!.startActivity(intent)
        } else {
            DialogManager.showGuestLoginPaymentDialog(appContext!!, object : DialogManager.CustomDialogOnClick {
                override fun onPositiveClick() {
                    getInstance().logout(true)
                }

                override fun onNegativeClick() {
                }
            })
        }
    }

    /**
     * Offline, shows a toast and leaves configuration as it is; an exception while issuing the
     * request is printed and not rethrown, so init continues.
     */
    private fun config() {
        Log.i(TAG, "#getConfig")
        if (Utils.isNetworkAvailable(appContext)) {
            try {
                nwHelper!!.getRemoteConfiguration(onGetConfigSuccess(), onGetConfigError())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Success needs status true and error_code 0; optBoolean and optInt give false and 0 for
     * missing fields, so a reply without status counts as a failure. On success the raw reply is
     * written encrypted to config.sdk for onGetConfigError to reuse, parsed into configuration,
     * and its log flag, serviceId and client IP are copied to preferences. On failure only an
     * analytics event is sent and configuration keeps its previous value, which may be null.
     */
    private fun onGetConfigSuccess(): Listener<JSONObject> {
        return Listener { response ->
            Log.i(TAG, "onGetConfigSuccess = $response")
            logger!!.info(TAG, response.toString())
            // The loading dialog closes before the status is checked, so it closes on failure too.
            closeDialog()
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                if (!TextUtils.isEmpty(response.toString())) {

                    Utils.encrypt(response.toString(), "config.sdk", appContext)

                    AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                    configuration = SplayConfig.parseConfiguration(response, appContext!!)
                    setApiKeyPreference(apiKey)
                    setSandboxApiKeyPreference(sandboxApiKey)
                    setEnableLog(configuration!!.isShowLog)
                    //set service id
                    setServiceIDPreference(configuration!!.serviceId)
                    //set client ip
                    setClientIp(configuration!!.clientIp)

                }
            } else {
                val message = response.optString("message")
                AnalyticsHelper.sendEvent(
                    "api_get_config",
                    "error",
                    Utils.standardizeLog(message)!!
                )
            }
        }
    }

    /**
     * Falls back in order: the cached reply in config.sdk if it decrypts to a non-empty string,
     * else a default configuration whose only login method is LOGIN_SCOIN. An exception while
     * decrypting or parsing leaves configuration unchanged, which may still be null. Unlike the
     * success path, serviceId, client IP and the log flag are not copied to preferences here.
     */
    private fun onGetConfigError(): ErrorListener {
        return ErrorListener { error ->
            Log.i(TAG, "onGetConfigError")
            // The cause message, when present, is passed through Utils.standardizeLog and sent as
            // the analytics label; without one the fixed label connection_error is used. The other
            // error listeners follow the same rule.
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_get_config",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
            }


            closeDialog()
            try {

                //get config in file
                val strConfig = Utils.decrypt("config.sdk", appContext)
                if (!TextUtils.isEmpty(strConfig) && strConfig != null) {
                    val jsonObject = JSONObject(strConfig)
                    configuration = SplayConfig.parseConfiguration(jsonObject, appContext!!)
                    setApiKeyPreference(apiKey)
                    setSandboxApiKeyPreference(sandboxApiKey)
                } else {
                    configuration = SplayConfig()
                    val loginMethods = ArrayList<String>()
                    loginMethods.add("LOGIN_SCOIN")
                    configuration!!.loginMethods = loginMethods
                    setApiKeyPreference(apiKey)
                    setSandboxApiKeyPreference(sandboxApiKey)
                }

            } catch (e: Exception) {
                //NOP
            }
        }
    }

    /**
     * Facebook and Google sign-out happen locally first, whatever the server later says. With a
     * stored userId, the server call decides the rest in logoutSuccess or logoutError. With an
     * empty userId, logout success is broadcast at once: no server call, preferences are not
     * cleared and no login screen opens, even when isShowLogin is true.
     */
    fun logout(isShowLogin: Boolean) {
        Log.i(TAG, "isShowLogin = $isShowLogin")
        val userId = preferenceHelper!!.userId
        LoginManager.getInstance().logOut()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val mGoogleSignInClient = GoogleSignIn.getClient(appContext!!, gso)
        mGoogleSignInClient.signOut()
        if (!TextUtils.isEmpty(userId)) {
            nwHelper!!.logout(
                userId, logoutSuccess(isShowLogin, appContext!!),
                logoutError()
            )
        } else {
            Log.i(TAG, "isShowLogin-sendBroadcast ")
            val logoutSuccessIntent = Intent("com.splay.logout.success")
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(logoutSuccessIntent)
        }
    }

    /**
     * Enables Crashlytics collection; an exception while doing so is only logged.
     */
    fun initCrashlytic(context: Context?) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
        } catch (e: Exception) {
            Log.e(TAG, "Crashlytic Init: " + e.message)
        }

    }

    /**
     * Order matters: sdkInitialize runs before activateApp and before the four manifest readers.
     * Each reader catches its own errors, but an exception from the Facebook calls skips all four,
     * leaving ingameButton, useGTM and the ids at whatever values preferences held before.
     */
    private fun trackFBInstall(context: Context?) {

        try {
            //1.Initialize the SDK
            FacebookSdk.sdkInitialize(context!!)
            //2. Track mobile app installs
            AppEventsLogger.activateApp(appContext!!.application)

            trackFacebookApplicationId(context)
            trackIngameButton(context)
            trackGoogleAds(context)
            useGTM(context)

        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }

    }

    /**
     * Stores the Facebook app id only when the entry is present and non-empty; otherwise the
     * stored value is left unchanged.
     */
    private fun trackFacebookApplicationId(context: Context?) {
        val ai: ApplicationInfo
        try {
            ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val facebookAppId = bundle.getString("com.facebook.sdk.ApplicationId")
                if (!TextUtils.isEmpty(facebookAppId)) {
                    Log.i(TAG, "" + facebookAppId)
                    defaultInstance!!.preferenceHelper!!.facebookApplicationId = facebookAppId
                }
            }

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }

    /**
     * Bundle.getBoolean returns false for a missing entry, so an app without ingameButton in its
     * manifest has the in-game button and banner methods disabled.
     */
    private fun trackIngameButton(context: Context?) {
        val ai: ApplicationInfo
        try {
            ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val ingameButton = bundle.getBoolean("ingameButton")
                defaultInstance!!.preferenceHelper!!.ingameButton = ingameButton
            }

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }

    /**
     * A missing useGTM entry reads as false, which selects the non-GTM branches that also post
     * events to the server.
     */
    private fun useGTM(context: Context?) {
        val ai: ApplicationInfo
        try {
            ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val useGtm = bundle.getBoolean("useGTM")
                defaultInstance!!.preferenceHelper!!.useGTM = useGtm
            }

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }

    /**
     * Stored even when the entry is missing, in which case null is passed on.
     */
    private fun trackGoogleAds(context: Context?) {
        val ai: ApplicationInfo
        try {
            ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val googleAdsAppId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
                defaultInstance!!.preferenceHelper!!.setGoogleAds(googleAdsAppId)
            }

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }

    /**
     * With no configuration it broadcasts com.splay.login.error and shows a toast instead of
     * checking the device. If anything throws, the catch shows a loading dialog while the Activity
     * is not finishing and calls checkDevice again; an exception from that second call is not
     * caught here.
     */
    private fun savedUserServer() {
        Log.i(TAG, "#getSavedUserServer")
        try {
            if (configuration == null) {
                Log.i(TAG, "#getSavedUserServer - configuration is null")
                // send broadcast login screen
                val loginErrorIntent = Intent("com.splay.login.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Client_Error: configuration is null")
                loginErrorIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginErrorIntent)
                Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            } else {
                Log.i(TAG, "#getSavedUserServer - checkDevice")
                nwHelper!!.checkDevice(
                    checkDeviceSuccessListener(),
                    checkDeviceErrorListener()
                )
            }

        } catch (e: Exception) {
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext)
                dialog!!.setMessage(appContext!!.getString(R.string.loading))
                dialog!!.show()
            }
            nwHelper!!.checkDevice(
                checkDeviceSuccessListener(),
                checkDeviceErrorListener()
            )
        }
    }


    /**
     * Drives login from the device check. Success stores the session, asks for web purchases not
     * yet sent, and finishes login by account type as noted below. A locked account clears
     * preferences and shows a dialog whose either button opens the login screen. Any other error
     * code clears preferences and opens the login screen at once. An exception is reported to
     * analytics and printed, and no login result is broadcast.
     */
    private fun checkDeviceSuccessListener(): Listener<JSONObject> {
        return Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_check_device", "success", "success")
                    // deserialize returning null makes the !! throw, which lands in the catch
                    // below.
                    val user = SplaySession.deserialize(response)!!
                    preferenceHelper!!.session = user
                    //get purchase not sent from server
                    nwHelper!!.getWebPurchase(
                        TAG, preferenceHelper!!.accessToken,
                        onGetPurchaseSuccess(), onGetPurchaseError()
                    )
                    // Account type 0 finishes login at once. Any other type first sees the guest
                    // reminder dialog: both buttons finish login, and "bind" also opens the bind screen.
                    if (user.accountType == 0) {
                        // send broadcast login screen
                        val loginSuccessIntent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        // The email is blanked before the session is put into the broadcast, so
                        // receivers get an empty email.
                        user.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        loginSuccessIntent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(appContext!!)
                            .sendBroadcast(loginSuccessIntent)
                        Utils.showWelcomeMessage(appContext, user.userName)
                    } else {
                        AnalyticsHelper.sendEvent("guest_account_dialog", "click", "show")
                        DialogManager.showGuestLoginRemindDialog(
                            appContext,
                            object : DialogManager.CustomDialogOnClick {
                                override fun onClick(v: android.view.View) = GuestAccountDialogListener(user).onClick(v)
                                override fun onPositiveClick() {
                                    val loginSuccessIntent = Intent("com.splay.login.success")
                                    val bundle = Bundle()
                                    user.email = ""
                                    bundle.putParcelable("com.valraren.gamesdk.user", user)
                                    loginSuccessIntent.putExtras(bundle)
                                    LocalBroadcastManager.getInstance(appContext!!)
                                        .sendBroadcast(loginSuccessIntent)
                                    Utils.showWelcomeMessage(appContext, user.userName)
                                }

                                override fun onNegativeClick() = onPositiveClick()
                            }
                        )
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { //thong bao tai khoan bi khoa
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: -48")
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(
                        appContext,
                        response.optString("message"),
                        object : DialogManager.CustomDialogOnClick {
                            override fun onPositiveClick() {
                                val myIntent = Intent(appContext, AuthenActivity::class.java)
                                val bundle = Bundle()
                                // The configuration's login methods go to AuthenActivity as a
                                // string list, so configuration must be non-null here.
                                val methods = configuration!!.loginMethods as ArrayList<String?>
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", methods)
                                myIntent.putExtras(bundle)
                                appContext!!.startActivityForResult(myIntent, Constants.RC_REQUEST_LOGIN)
                            }

                            override fun onNegativeClick() = onPositiveClick()
                        }
                    )
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: $errorCode")

                    preferenceHelper!!.clear()
                    val myIntent = Intent(appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    val methods = configuration!!.loginMethods as ArrayList<String?>
                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", methods)
                    myIntent.putExtras(bundle)
                    // SINGLE_TOP with CLEAR_TOP reuses an AuthenActivity already in the task and
                    // removes the activities above it rather than stacking another copy.
                    myIntent.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                or Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    appContext!!.startActivityForResult(myIntent, Constants.RC_REQUEST_LOGIN)
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent(
                        "api_check_device",
                        "error",
                        Utils.standardizeLog("" + e.message!!)!!
                    )
                }
                e.printStackTrace()
            }
        }
    }


    /**
     * A failed device check is handled like a server error: preferences are cleared and the login
     * screen opens for a result with the configuration's login methods.
     */
    private fun checkDeviceErrorListener(): ErrorListener {
        return ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_check_device",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_check_device",
                    "connection_error",
                    "connection_error"
                )
            }

            preferenceHelper!!.clear()
            val myIntent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            val methods = configuration!!.loginMethods as ArrayList<String?>
            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", methods)
            myIntent.putExtras(bundle)
            myIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            appContext!!.startActivityForResult(myIntent, Constants.RC_REQUEST_LOGIN)
        }
    }


    /**
     * Finishes login only when the profile has a mobile number and at least one of email,
     * facebook_email or google_email; otherwise showDialog asks for updated information, and both
     * of its buttons finish login too. Example: mobile set, email empty, google_email set finishes
     * login at once; mobile empty always shows the dialog. A session-expired code is silent; any
     * other error only reaches analytics.
     */
    fun onGetUserInfoSuccess(user: SplaySession): Listener<JSONObject> {
        return Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // A missing data object makes optJSONObject return null, so the next line
                    // throws and the catch reports it.
                    val data = response.optJSONObject("data")
                    val mobile = data.optString("mobile")
                    val email = data.optString("email")
                    val fbEmail = data.optString("facebook_email")
                    val gmail = data.optString("google_email")
                    if (!TextUtils.isEmpty(mobile) && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(
                            fbEmail
                        ) || !TextUtils.isEmpty(gmail))
                    ) {
                        // send broadcast login screen
                        val loginSuccessIntent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        user.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        loginSuccessIntent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(appContext!!)
                            .sendBroadcast(loginSuccessIntent)
                        Utils.showWelcomeMessage(appContext, user.userName)
                    } else {
                        showDialog(user)
                    }
                } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "error",
                        Utils.standardizeLog(message)!!
                    )
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "error",
                        Utils.standardizeLog(e.message)!!
                    )
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * A failed profile request does not block login: after the analytics event, the session passed
     * in is broadcast as a login success.
     */
    fun onGetUserInfoError(user: SplaySession): ErrorListener {
        return ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "connection_error",
                    "connection_error"
                )
            }


            // send broadcast login screen
            val loginSuccessIntent = Intent("com.splay.login.success")
            val bundle = Bundle()
            bundle.putParcelable("com.valraren.gamesdk.user", user)
            loginSuccessIntent.putExtras(bundle)
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginSuccessIntent)
            Utils.showWelcomeMessage(appContext, user.userName)
        }
    }


    /**
     * Success means the string field _code equals 1: a toast in the saved language, cleared
     * preferences, optionally the login screen for a result, then a logout success broadcast. Any
     * other code shows the server's message without clearing preferences or broadcasting. A
     * missing _code or message throws, and the catch broadcasts com.splay.logout.error with the
     * exception message. context must be an Activity when isShowLogin is true, because of the
     * cast.
     */
    private fun logoutSuccess(isShowLogin: Boolean, context: Context): Listener<JSONObject> {
        return Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "logoutSuccess = $isShowLogin")
            Log.i(TAG, "logoutSuccess - response.toString()= $response")
            closeDialog()
            try {
                val code = response.getString("_code")
                if ("1" == code) {
                    AnalyticsHelper.sendEvent("api_log_out", "success", "success")

                    Log.e("Locale", "" + LocaleManager.getLanguage(context))
                    // Only the exact language code vi gets logout_success_vi; every other value,
                    // including empty, gets logout_success.
                    if (TextUtils.equals(
                            LocaleManager.getLanguage(context),
                            "vi"
                        )
                    ) {
                        Toast.makeText(
                            context,
                            R.string.logout_success_vi,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG)
                            .show()
                    }
                    preferenceHelper!!.clear()
                    if (isShowLogin) {
                        val myIntent = Intent(context, AuthenActivity::class.java)
                        val bundle = Bundle()
                        val methods = configuration!!.loginMethods as ArrayList<String?>
                        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", methods)
                        myIntent.addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                        myIntent.putExtras(bundle)
                        (context as Activity).startActivityForResult(myIntent, Constants.RC_REQUEST_LOGIN)
                    }
                    val logoutSuccessIntent = Intent("com.splay.logout.success")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(logoutSuccessIntent)
                } else {
                    AnalyticsHelper.sendEvent("api_log_out", "error", "error: $code")
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG)
                        .show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_log_out", "json_exception", "json_exception")
                //gửi broadcast lỗi khi logout
                val logoutErrorIntent = Intent("com.splay.logout.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Server_Error: " + e.message)
                logoutErrorIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(context).sendBroadcast(logoutErrorIntent)
                Log.e(TAG, "logoutSuccess - Exception = " + e.message)
            }
        }
    }


    /**
     * A network failure still clears preferences, so the local session ends without a server
     * answer; the game receives com.splay.logout.error with Network_Error.
     */
    private fun logoutError(): ErrorListener {
        return ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_log_out",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
            }
            preferenceHelper!!.clear()
            val logoutErrorIntent = Intent("com.splay.logout.error")
            val bundle = Bundle()
            bundle.putString("com.splay.gamesdk.error", "Network_Error")
            logoutErrorIntent.putExtras(bundle)
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(logoutErrorIntent)
        }
    }

    /**
     * Both buttons finish login the same way, so the update dialog is a reminder and never blocks
     * login.
     */
    fun showDialog(user: SplaySession) {
        AnalyticsHelper.sendEvent("update_account_dialog", "click", "show")
        DialogManager.showUpdateInfoDialog(appContext, object : DialogManager.CustomDialogOnClick {
            override fun onPositiveClick() {
                val loginSuccessIntent = Intent("com.splay.login.success")
                val bundle = Bundle()
                user.email = ""
                bundle.putParcelable("com.valraren.gamesdk.user", user)
                loginSuccessIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginSuccessIntent)
                Utils.showWelcomeMessage(appContext, user.userName)
            }

            override fun onNegativeClick() = onPositiveClick()
        })

    }

    // Check purchases not yet sent to server
    fun onGetPurchaseSuccess(): Listener<JSONObject> {
        // A code of 0 or more counts as success, and a missing code reads as 0, so it succeeds
        // too. Every returned purchase is logged to analytics, then only the last transaction id
        // is saved to the server. Example: purchases T1, T2, T3 give three purchase events and one
        // savePurchase call with T3. An empty list does neither; a null list throws at the !! and
        // is reported from the catch.
        return Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            try {
                val errorCode = response.optInt("code")

                Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")
                if (errorCode >= 0) {
                    AnalyticsHelper.sendEvent("api_get_w_purchases", "success", "success")
                    val purchases = PurchaseModel.getList(response)
                    if (purchases!!.size > 0) {
                        for (purchase in purchases) {
                            AnalyticsHelper.logPurchaseEvent(
                                purchase.eventName,
                                purchase.transaction_id,
                                purchase.payment_type,
                                purchase.amount,
                                purchase.currency
                            )
                        }
                        Log.i(
                            TAG,
                            "last-transaction_id = " + purchases[purchases.size - 1].transaction_id
                        )
                        nwHelper!!.savePurchase(
                            TAG, preferenceHelper!!.accessToken,
                            purchases[purchases.size - 1].transaction_id, onSavePurchaseSuccess(),
                            onSavePurchaseError()
                        )
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_get_w_purchases", "error", "error: $errorCode")
                }

            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "error",
                        Utils.standardizeLog("" + e.message!!)!!
                    )
                }
                e.printStackTrace()
            }
        }
    }

    fun onGetPurchaseError(): ErrorListener {
        return ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error",
                    "connection_error"
                )
            }
        }
    }

    /**
     * Uses the same rule as onGetPurchaseSuccess: code 0 or more, or no code at all, is success;
     * the result only reaches analytics.
     */
    fun onSavePurchaseSuccess(): Listener<JSONObject> {
        return Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response - onSavePurchaseSuccess = $response")
            try {
                val errorCode = response.optInt("code")

                if (errorCode >= 0) {
                    Log.i(TAG, "sent success")
                    AnalyticsHelper.sendEvent("api_save_w_purchases", "success", "success")
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "error",
                        "error: $errorCode"
                    )

                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "error",
                        Utils.standardizeLog("" + e.message!!)!!
                    )
                }
                e.printStackTrace()
            }
        }
    }

    fun onSavePurchaseError(): ErrorListener {
        return ErrorListener { error ->
            Log.i(TAG, "response - onSavePurchaseError ")
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error",
                    "connection_error"
                )
            }
        }
    }

    /**
     * Returns an empty string until init has set both helpers.
     */
    fun getAvatarLink(): String {
        return if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.getAvatarLink(preferenceHelper!!.userId)
        } else ""
    }

    // image base 64
    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        // Before init both helpers are null, so a toast is shown instead of a request and the
        // callback is not called.
        if (preferenceHelper == null || nwHelper == null) {
            Toast.makeText(appContext, appContext!!.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show()
            return
        }

        nwHelper!!.uploadImage(
            preferenceHelper!!.accessToken,
            base64Image,
            onUploadImageSuccess(callback),
            onUploadImageError(callback)
        )
    }

    /**
     * Any reply counts as success here; the callback gets the reply's message, or an empty string
     * when it has none.
     */
    private fun onUploadImageSuccess(callback: OnUploadImageListener): Listener<JSONObject> {
        return Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            AnalyticsHelper.sendEvent("api_upload_image", "success", "success")
            callback.onSuccess(response.optString("message"))
        }
    }

    /**
     * Reports the connection error to analytics, then calls onError without details.
     */
    private fun onUploadImageError(callback: OnUploadImageListener): ErrorListener {
        return ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error",
                    "connection_error"
                )
            }
            callback.onError()
        }
    }

    /**
     * Makes the dialog non-cancelable with a transparent window background; any exception is
     * ignored.
     */
    private fun openDialog() {
        try {
            dialog = ProgressDialog(appContext)
            dialog!!.setMessage(appContext!!.getString(R.string.loading))
            dialog!!.setCancelable(false)
            val window = dialog!!.window
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (ignored: Exception) {
            //Do nothing
        }

    }

    /**
     * Dismisses only while the Activity is not finishing and the dialog is showing; any exception,
     * including a null appContext, is ignored.
     */
    fun closeDialog() {
        try {
            if (!appContext!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (ignored: Exception) {

        }

    }

    fun setUseSDKButton(isUseFloatButton: Boolean) {
    }

    // Track events
    fun sendEventScreen(screenName: String) {
        // Only GTM mode sends screen events; the screen name becomes the third argument to
        // Utils.getBundleAppsFlyer.
        if (!defaultInstance!!.preferenceHelper!!.useGTM) {
            return
        }

        Log.i(TAG, "sendEventScreen")
        defaultInstance!!.mFirebaseAnalytics!!.logEvent(
            VTC_EVENT_SCREEN,
            Utils.getBundleAppsFlyer(appContext!!, VTC_EVENT_SCREEN, screenName)
        )
    }

    /**
     * Logged only in GTM mode and only when time is at least 100: time 99 is dropped, while time
     * 150 sends one vtc_ping event whose value reads sourceIP:A-destinationIP:B-time:150-data:D
     * for inputs A, B and D.
     */
    fun ping_info(sourceIP: String, destinationIP: String, time: Int, data: String) {
        Log.i(TAG, "ping_info")
        if (!defaultInstance!!.preferenceHelper!!.useGTM) {
            return
        }

        if (time >= 100) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                VTC_PING,
                Utils.getBundleAppsFlyer(
                    appContext!!, VTC_PING,
                    "sourceIP:$sourceIP-destinationIP:$destinationIP-time:$time-data:$data"
                )
            )
        }
    }

    private interface ExternalIpInterface {
        fun callback(externalIp: String?)
    }

    /**
     * doInBackground runs off the main thread, and onPostExecute hands the result to the listener
     * on the main thread.
     */
    private class ExternalIP(private val listener: ExternalIpInterface) :
        AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg urls: Void): String? {
            return getExternalIpAddress()
        }

        override fun onPostExecute(result: String?) {
            listener.callback(result)
        }
    }

    /**
     * On success stores mobile and email, then opens the deletion screen:
     * frag_delete_user_input_password when the account has a password, frag_delete_user_info when
     * it does not. A null hasPassword throws at the !! and is reported as a plain error. Any other
     * status shows the account-not-exist toast.
     */
    private fun onCheckInfoSuccess(): Listener<JSONObject> {
        return Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "onCheckInfoSuccess")

            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")

                    val user = SplayUserInfo.deserialize(response)!!

                    preferenceHelper!!.setMobile(user.mobile)
                    preferenceHelper!!.setEmail(user.email)

                    if (user.hasPassword!!) {
                        Log.i(TAG, "hasPassword = " + user.hasPassword!!)
                        val intent = Intent(appContext, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("fragment_name", "frag_delete_user_input_password")
                        intent.putExtras(bundle)
                        appContext!!.startActivity(intent)
                    } else {
                        Log.i(TAG, "hasPassword = " + user.hasPassword!!)
                        val intent = Intent(appContext, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("fragment_name", "frag_delete_user_info")
                        intent.putExtras(bundle)
                        appContext!!.startActivity(intent)
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(appContext, appContext!!.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                e.printStackTrace()
            }
        }
    }

    /**
     * Only reports to analytics, under api_delete_user; the user sees no message.
     */
    fun onCheckInfoError(): ErrorListener {
        return ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_delete_user",
                    "connection_error",
                    Utils.standardizeLog("" + error.cause!!.message!!)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_delete_user",
                    "connection_error",
                    "connection_error"
                )
            }
        }
    }

}
