/*
 * Sends game lifecycle events to several analytics backends at once: Firebase Analytics,
 * Facebook's AppEventsLogger, AppsFlyer, AdBrix and, for some events, a post through
 * SplayNetworkHelper.sendDataToVTCServer. prepareAnalytics stores the application context and
 * creates the tracker handles in shared private fields. Every log method reads those fields, most
 * of them with !!, so prepareAnalytics must run first. The registration, first-level and
 * tutorial-completion methods read getUseGTM from SplayPrefHelper on each call. That flag picks
 * between Firebase-only bundles built by Utils.getBundleAppsFlyer and plain Facebook and Firebase
 * bundles plus the server post. Only the two sendEvent overloads and sendEventInstallFromGG check
 * canSend and drop events when the helper is not ready.
 */
package com.valraren.gamesdk.helper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.igaworks.v2.abxExtensionApi.AbxCommon
import com.igaworks.v2.abxExtensionApi.AbxGame
import com.igaworks.v2.core.AdBrixRm
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.utils.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object this has one instance per process, so the tracker fields below are shared by
 * every caller and every thread.
 */
object AnalyticsHelper {

    /**
     * Resolves to "AnalyticsHelper" and tags all Log and LogUtils output from this object.
     */
    private val TAG = AnalyticsHelper::class.java.simpleName
    /**
     * Null until initializeAnalyticsTracker succeeds. canSend treats a non-null value, together
     * with sAppContext, as "ready".
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    /**
     * Holds the application context rather than the context passed to prepareAnalytics, so keeping
     * it in this process-wide object does not pin an Activity in memory.
     */
    private var sAppContext: Context? = null
    /**
     * Sent as Firebase's CONTENT_TYPE on every screen view, which separates screen views from
     * other SELECT_CONTENT events logged by sendEvent.
     */
    private val FA_CONTENT_TYPE_SCREENVIEW = "screen"

    /**
     * These names are used unchanged for AppsFlyer, Facebook, Firebase, AdBrix and the server
     * post, so editing one renames that event in every backend at once.
     */
    private val VTC_COMPLETE_REGISTRATION = "vtc_complete_registration"
    private val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
    private val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
    private val VTC_COMPLETE_REGISTRATION_NEW = "vtc_complete_registration_new"
    private val VTC_COMPLETE_REGISTRATION_OLD = "vtc_complete_registration_old"
    private val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"

    /**
     * Facebook logger bound to sAppContext. It stays null until initializeAnalyticsTracker reaches
     * it.
     */
    private var fbLogger: AppEventsLogger? = null

    /**
     * Is not guarded by canSend: a null activity, or a call before prepareAnalytics, makes a !!
     * below throw NullPointerException. Firebase gets the screen twice, once as the current screen
     * and once as a SELECT_CONTENT event. Facebook gets one VIEWED_CONTENT event.
     */
    fun sendScreenView(activity: Activity?, screenName: String) {
        val bundle = Bundle()
        LogUtils.LOGD(TAG, "Screen View recorded: $screenName")

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, screenName)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FA_CONTENT_TYPE_SCREENVIEW)

        // Passes null as the screen class, so Firebase keeps its own default for the class name.
        mFirebaseAnalytics!!.setCurrentScreen(activity!!, screenName, null)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

        val bundleFB = Bundle()
        // Facebook receives the screen name in the content-type slot, while Firebase above has it
        // as ITEM_ID and the fixed "screen" as content type.
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, screenName)
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundleFB)

    }

    /**
     * Maps the three strings onto Firebase SELECT_CONTENT parameters. value reaches only the debug
     * log, never a bundle. Example: ("menu", "tap", "shop", 3) sends Firebase ITEM_ID "shop",
     * ITEM_NAME "tap" and CONTENT_TYPE "menu". Facebook gets CONTENT_ID "shop" and CONTENT_TYPE
     * "menu", and "tap" is not sent to Facebook at all.
     */
    fun sendEvent(category: String, action: String, label: String, value: Long) {
        LogUtils.LOGD(TAG, "Event recorded:" +
                "\n\tCategory: " + category +
                "\tAction: " + action +
                "\tLabel: " + label +
                "\tValue: " + value)

        // When prepareAnalytics has not set the context and Firebase handle, the event is dropped
        // with no error, and only the debug line above remains.
        if (canSend()) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

            val bundleFB = Bundle()
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, label)
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)
            fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundleFB)
        }
    }


    /**
     * Passes the map straight to AppsFlyer as event values, with category as the event name. The
     * context comes from FacebookSdk.getApplicationContext(), not from sAppContext.
     */
    fun sendEventInstallFromGG(category: String, action: Map<String, Any>) {
        if (canSend()) {
            Log.i(TAG, "sendEventInstallFromGG")
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), category, action)
        }
    }

    /**
     * The readiness test checks the stored context and the Firebase handle only.
     */
    private fun canSend(): Boolean {
        return sAppContext != null && mFirebaseAnalytics != null
    }

    /**
     * Passes 0 for value. Because value is only logged, this gives the same bundles as the
     * four-argument form.
     */
    fun sendEvent(category: String, action: String, label: String) {
        sendEvent(category, action, label, 0)
    }

    /**
     * Entry point that must run before the log methods. A null context throws at !!. Calling it
     * again replaces the stored context and fetches the tracker handles again.
     */
    fun prepareAnalytics(context: Context?) {
        sAppContext = context!!.applicationContext
        initializeAnalyticsTracker()
    }

    /**
     * The three assignments run under the object's monitor, so concurrent setups do not interleave
     * them. If one call throws, the handles after it keep their previous values. Example: if
     * AppEventsLogger.newLogger throws on a first call, mFirebaseAnalytics is already set while
     * fbLogger and mAppsFlyerLib stay null, and the failure is only logged.
     */
    @Synchronized
    private fun initializeAnalyticsTracker() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sAppContext!!)
            fbLogger = AppEventsLogger.newLogger(sAppContext!!)
            mAppsFlyerLib = AppsFlyerLib.getInstance()
        } catch (e: Exception) {
            Log.e(TAG, "initializeAnalyticsTracker#Exception : ${e.message}")
        }
    }

    /**
     * Tests only sAppContext, which prepareAnalytics sets before the trackers are created. It
     * therefore returns true even if tracker setup threw.
     */
    fun isInitialized(): Boolean = sAppContext != null

    /**
     * Affects only Firebase collection. Before initialization it logs the request and changes
     * nothing.
     */
    private fun setAnalyticsEnabled(enabled: Boolean) {
        LogUtils.LOGD(TAG, "Setting Analytics enabled: $enabled")
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics!!.setAnalyticsCollectionEnabled(enabled)
        }
    }

    /**
     * success becomes 1 or 0 for both backends. Firebase stores it under VALUE here, while the
     * completed variant below uses SUCCESS. userId goes only to Firebase, under CHARACTER.
     */
    fun logStartUpdateResourceEvent(userId: String?, success: Boolean) {

        val bundleFB = Bundle()
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_update_resource_start", bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.VALUE, if (success) 1L else 0)
        mFirebaseAnalytics!!.logEvent("update_resource_start", bundle)
    }

    /**
     * Same shape as logStartUpdateResourceEvent, but Firebase gets the flag under SUCCESS, e.g.
     * success=true gives SUCCESS 1L on "update_resource_complete".
     */
    fun logCompletedUpdateResourceEvent(userId: String?, success: Boolean) {

        val bundleFB = Bundle()
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_update_resource_completed", bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1L else 0)
        mFirebaseAnalytics!!.logEvent("update_resource_complete", bundle)
    }


    /**
     * A null userId throws at !! before anything is sent. The Facebook user id is set on
     * AppEventsLogger itself, so it applies to every later Facebook event, not only to this call.
     */
    fun setUserProperties(registrationMethod: String?, userId: String?) {

        AppEventsLogger.setUserID(userId!!)

        val bundle = Bundle().apply {
            putString("registration_source", registrationMethod)
        }

        mFirebaseAnalytics!!.setUserProperty("registration_source", registrationMethod)

    }

    /**
     * Always sends two AppsFlyer events, then routes the registration through getUseGTM, then
     * sends AdBrix events, then repeats the routing for a second event chosen by value. Example:
     * value=1 with getUseGTM false sends 3 AppsFlyer events, 3 Facebook events, 3 Firebase events,
     * 2 server posts, 2 AdBrix events and one AbxCommon.signUp.
     */
    fun logCompletedRegistrationEvent(registrationMethod: String, value: Int) {

        // This single map carries the method to all three AppsFlyer calls in this method.
        val eventValues: MutableMap<String, Any?> = hashMapOf(
            "af_registration_method" to registrationMethod
        )

        mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_complete_registration", eventValues)
        mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_REGISTRATION, eventValues)

        // Both bundles are filled only in the non-GTM branch and are then reused by the _NEW or
        // _OLD events below, so those events carry the same registration method. In GTM mode they
        // stay empty and are never sent.
        val bundle = Bundle()

        val bundleFB = Bundle()

        // getUseGTM picks the route for every event in this method. When true, Firebase gets
        // bundles built by Utils.getBundleAppsFlyer, and the Facebook logger and
        // sendDataToVTCServer are skipped. When false, plain bundles go to Facebook and Firebase,
        // and the event name is also posted with sendDataToVTCServer. AppsFlyer and AdBrix fire in
        // both modes.
        if (SplayPrefHelper.getInstance(sAppContext)!!.getUseGTM()) {
            // Here the Firebase bundle comes only from Utils.getBundleAppsFlyer with an empty
            // third argument, so registrationMethod is not part of the Firebase events in this
            // mode.
            mFirebaseAnalytics!!.logEvent(
                    FirebaseAnalytics.Event.SIGN_UP,
                    Utils.getBundleAppsFlyer(sAppContext, FirebaseAnalytics.Event.SIGN_UP, ""))

            mFirebaseAnalytics!!.logEvent(
                    VTC_COMPLETE_REGISTRATION,
                    Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_REGISTRATION, ""))
        } else {
            // One bundleFB instance is logged under both the Facebook standard registration name
            // and VTC_COMPLETE_REGISTRATION, so both carry the same parameters.
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod)
            fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundleFB)
            bundle.putString(FirebaseAnalytics.Param.METHOD, registrationMethod)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)
            fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION, bundleFB)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION, bundle)
            // The listener only logs the reply fields. A missing or wrongly typed "code",
            // "message" or "data" throws JSONException, which is caught and logged. The error
            // listener also only logs, so the post's result never changes which analytics calls
            // run.
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION,
                    Response.Listener { response ->

                        try {
                            val code = response.getInt("code")
                            val message = response.getString("message")
                            val data = response.getString("data")
                            Log.i(TAG, "code = $code")
                            Log.i(TAG, "message = $message")
                            Log.i(TAG, "data = $data")
                            Log.i(TAG, "onResponse")
                        } catch (e: JSONException) {
                            Log.e(TAG, "JSONException ${e.message}")
                        }
                    }, Response.ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }, false)
        }

        // The same attribute model is reused for this event, the sign-up properties and the _NEW
        // or _OLD event below.
        val attrModel = AdBrixRm.AttrModel().setAttrs("method", registrationMethod)
        AdBrixRm.event(VTC_COMPLETE_REGISTRATION, attrModel)
        try {
            val signUp = AdBrixRm.CommonProperties.SignUp()
                    .setAttrModel(attrModel)
            // Always reports the Google sign-up channel, whatever registrationMethod says. The try
            // keeps an exception here from skipping the _NEW or _OLD events that follow.
            AbxCommon.signUp(AdBrixRm.CommonSignUpChannel.Google, signUp)
        } catch (e: Exception) {
            Log.e(TAG,"Exception : ${e.message}")
        }
        // Only exactly 1 selects the _NEW events. Any other value, e.g. 0, 2 or -1, takes the _OLD
        // branch.
        if (value == 1) {

            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_REGISTRATION_NEW, eventValues)
            // getUseGTM is read again here and applies the same routing as above to the _NEW name.
            if (SplayPrefHelper.getInstance(sAppContext)!!.getUseGTM()) {
                mFirebaseAnalytics!!.logEvent(
                        VTC_COMPLETE_REGISTRATION_NEW,
                        Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_REGISTRATION_NEW, ""))
            } else {
                fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, bundleFB)
                mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, bundle)
                SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION_NEW,
                        Response.Listener { response ->
                            try {
                                val code = response.getInt("code")
                                val message = response.getString("message")
                                val data = response.getString("data")
                                Log.i(TAG, "code = $code")
                                Log.i(TAG, "message = $message")
                                Log.i(TAG, "data = $data")
                                Log.i(TAG, "onResponse")
                            } catch (e: JSONException) {
                                Log.e(TAG, "JSONException ${e.message}")
                            }

                        }, Response.ErrorListener {
                    Log.i(TAG, "onErrorResponse")
                }, false)
            }

            AdBrixRm.event(VTC_COMPLETE_REGISTRATION_NEW, attrModel)


        } else {

            // Same three-part fan-out as the _NEW branch, using the _OLD name and the same
            // eventValues and attribute model.
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_REGISTRATION_OLD, eventValues)
            if (SplayPrefHelper.getInstance(sAppContext)!!.getUseGTM()) {
                mFirebaseAnalytics!!.logEvent(
                        VTC_COMPLETE_REGISTRATION_OLD,
                        Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_REGISTRATION_OLD, ""))
            } else {
                fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, bundleFB)
                mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, bundle)
                SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION_OLD,
                        Response.Listener { response ->
                            try {
                                val code = response.getInt("code")
                                val message = response.getString("message")
                                val data = response.getString("data")
                                Log.i(TAG, "code = $code")
                                Log.i(TAG, "message = $message")
                                Log.i(TAG, "data = $data")
                                Log.i(TAG, "onResponse")
                            } catch (e: JSONException) {
                                Log.e(TAG, "JSONException ${e.message}")
                            }

                        }, Response.ErrorListener {
                    Log.i(TAG, "onErrorResponse")
                }, false)
            }


            AdBrixRm.event(VTC_COMPLETE_REGISTRATION_OLD, attrModel)
        }
    }

    /**
     * Facebook and Firebase get the method passed in.
     */
    fun logLoginEvent(loginMethod: String?) {

        val bundleFB = Bundle()
        bundleFB.putString("method", loginMethod)
        fbLogger!!.logEvent("fb_login", bundleFB)


        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginMethod)

        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
        // AdBrix takes the user id stored in SplayPrefHelper, not a parameter, so whatever id is
        // saved at call time is the one reported.
        AdBrixRm.login(SplayPrefHelper.getInstance(sAppContext)!!.getUserId())

    }

    /**
     * In both modes Firebase gets TUTORIAL_BEGIN alongside the first-level event, while AppsFlyer
     * and AdBrix get only the first-level event. Example: success=false gives af_success 0,
     * Facebook SUCCESS 0, Firebase SUCCESS 0L and AdBrix "success" false.
     */
    fun logCompleteFirstLevelEvent(userId: String?, success: Boolean) {
        val bundleFB = Bundle()
        val bundle = Bundle()

        val eventValues: MutableMap<String, Any?> = hashMapOf(
            "af_content_id" to userId,
            "af_success" to if (success) 1 else 0
        )

        // AppsFlyer fires before the mode check, so it receives the event in GTM and non-GTM mode
        // alike.
        mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_FIRST_LEVEL, eventValues)
        if (SplayPrefHelper.getInstance(sAppContext)!!.getUseGTM()) {
            mFirebaseAnalytics!!.logEvent(
                    FirebaseAnalytics.Event.TUTORIAL_BEGIN,
                    Utils.getBundleAppsFlyer(SplayGameSDK.appContext, FirebaseAnalytics.Event.TUTORIAL_BEGIN, ""))

            mFirebaseAnalytics!!.logEvent(
                    VTC_COMPLETE_FIRST_LEVEL,
                    Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_FIRST_LEVEL, ""))
        } else {
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
            bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
            fbLogger!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, bundleFB)

            bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
            bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1L else 0)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_FIRST_LEVEL,
                    Response.Listener { response ->
                        try {
                            val code = response.getInt("code")
                            val message = response.getString("message")
                            val data = response.getString("data")
                            Log.i(TAG, "code = $code")
                            Log.i(TAG, "message = $message")
                            Log.i(TAG, "data = $data")
                            Log.i(TAG, "onResponse")
                        } catch (e: JSONException) {
                            Log.e(TAG, "JSONException ${e.message}")
                        }

                    }, Response.ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }, false)
        }
        // AdBrix receives success as a Boolean, while the other backends receive the 1/0 numbers
        // built above.
        AdBrixRm.event(
                VTC_COMPLETE_FIRST_LEVEL, AdBrixRm.AttrModel()
                .setAttrs("content_id", userId)
                .setAttrs("success", success)
        )
    }

    /**
     * Has no getUseGTM routing, AppsFlyer, AdBrix or server post. It always sends plain bundles to
     * Facebook and Firebase.
     */
    fun logStartTutorialEvent(userId: String?, success: Boolean) {
        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_tutorial_start", bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1L else 0)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
    }


    /**
     * Like the first-level method, but the AppsFlyer calls depend on FacebookSdk having a context,
     * and AdBrix also gets a game tutorial-complete record.
     */
    fun logCompletedTutorialEvent(userId: String?, success: Boolean) {
        Log.i(TAG, "logCompletedTutorialEvent")
        val bundleFB = Bundle()
        val bundle = Bundle()

        val eventValues: MutableMap<String, Any?> = hashMapOf(
            "af_content_id" to userId,
            "af_success" to if (success) 1 else 0
        )
        // When FacebookSdk has no application context, both AppsFlyer events are skipped with only
        // a log line, and the Firebase, Facebook, server and AdBrix steps below still run.
        if (FacebookSdk.getApplicationContext() != null) {
            Log.i(TAG, "logCompletedTutorialEvent - 2")
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_tutorial_completion", eventValues)
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_TUTORIAL, eventValues)
        } else {
            Log.i(TAG, "FacebookSdk.getApplicationContext() must null")
        }
        if (SplayPrefHelper.getInstance(sAppContext)!!.getUseGTM()) {
            Log.i(TAG, "logCompletedTutorialEvent - 3")
            mFirebaseAnalytics!!.logEvent(
                    FirebaseAnalytics.Event.TUTORIAL_COMPLETE,
                    Utils.getBundleAppsFlyer(SplayGameSDK.appContext, FirebaseAnalytics.Event.TUTORIAL_COMPLETE, ""))

            mFirebaseAnalytics!!.logEvent(
                    VTC_COMPLETE_TUTORIAL,
                    Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_TUTORIAL, ""))
        } else {
            // Facebook gets the same bundleFB under both the standard tutorial-completion name and
            // VTC_COMPLETE_TUTORIAL, and Firebase does the same with bundle.
            Log.i(TAG, "logCompletedTutorialEvent - 4")
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
            bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
            fbLogger!!.logEvent("fb_mobile_tutorial_completion", bundleFB)
            fbLogger!!.logEvent(VTC_COMPLETE_TUTORIAL, bundleFB)

            bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
            bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1L else 0)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_TUTORIAL, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_TUTORIAL,
                    Response.Listener { response ->
                        try {
                            val code = response.getInt("code")
                            val message = response.getString("message")
                            val data = response.getString("data")
                            Log.i(TAG, "code = $code")
                            Log.i(TAG, "message = $message")
                            Log.i(TAG, "data = $data")
                            Log.i(TAG, "onResponse")
                        } catch (e: JSONException) {
                            Log.e(TAG, "JSONException ${e.message}")
                        }

                    }, Response.ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }, false)
        }
        // One attribute model feeds both the plain AdBrix event and the tutorialComplete record.
        val attrModel = AdBrixRm.AttrModel()
            .setAttrs("content_id", userId)
            .setAttrs("success", success)
        AdBrixRm.event(VTC_COMPLETE_TUTORIAL, attrModel)
        // Always reports the tutorial as not skipped.
        AbxGame.tutorialComplete(AdBrixRm.GameProperties.TutorialComplete()
            .setIsSkip(false)
            .setAttrModel(attrModel)
        )
    }

    /**
     * Sends no standard Firebase or Facebook tutorial event, only VTC_COMPLETE_OVER_TUTORIAL.
     * Unlike the other AppsFlyer calls here, it passes sAppContext as the context.
     */
    fun logCompletedOverTutorialEvent(userId: String?, success: Boolean) {
        Log.i(TAG, "logCompletedOverTutorialEvent")
        val eventValues: MutableMap<String, Any?> = hashMapOf(
            "af_content_id" to userId,
            "af_success" to if (success) 1 else 0
        )
        mAppsFlyerLib!!.logEvent(sAppContext, VTC_COMPLETE_OVER_TUTORIAL, eventValues)

        if (SplayPrefHelper.getInstance(sAppContext)!!.getUseGTM()) {
            Log.i(TAG, "logCompletedOverTutorialEvent - GTM")
            mFirebaseAnalytics!!.logEvent(
                    VTC_COMPLETE_OVER_TUTORIAL,
                    Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_OVER_TUTORIAL, "")
            )
        } else {
            Log.i(TAG, "logCompletedOverTutorialEvent - 2")
            // These bundles exist only in the non-GTM branch, since GTM mode uses the
            // Utils.getBundleAppsFlyer bundle instead.
            val bundleFB = Bundle()
            val bundle = Bundle()
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
            bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
            fbLogger!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, bundleFB)

            bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
            bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1L else 0)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_OVER_TUTORIAL,
                Response.Listener { response ->
                    try {
                        val code = response.getInt("code")
                        val message = response.getString("message")
                        val data = response.getString("data")
                        Log.i(TAG, "code = $code")
                        Log.i(TAG, "message = $message")
                        Log.i(TAG, "data = $data")
                        Log.i(TAG, "onResponse")
                    } catch (e: JSONException) {
                        Log.e(TAG, "JSONException ${e.message}")
                    }

                }, Response.ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }, false)
        }

        AdBrixRm.event(
            VTC_COMPLETE_OVER_TUTORIAL, AdBrixRm.AttrModel()
            .setAttrs("content_id", userId)
            .setAttrs("success", success)
        )
    }


    /**
     * Sends to Facebook and Firebase only. The currency is fixed to "VND" whatever the product,
     * and paymentType becomes the content type for Facebook and the item category for Firebase.
     */
    fun logInitiatedCheckoutEvent(productId: String?, paymentType: String?) {
        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, paymentType)
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "VND")
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "VND")
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle)

    }


    /**
     * Sends to Firebase only, under an event name chosen by the caller. A null eventName throws at
     * !!.
     */
    fun logPurchaseEvent(eventName: String?, productId: String?, paymentType: String?, purchaseAmount: String?, currency: String?) {

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        // The amount is stored with putString, so Firebase receives VALUE as text, e.g. "20000",
        // not as a number.
        bundle.putString(FirebaseAnalytics.Param.VALUE, purchaseAmount)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)

        mFirebaseAnalytics!!.logEvent(eventName!!, bundle)
    }

    /**
     * Example: level=5 sends Facebook LEVEL "5" as a string, and Firebase LEVEL 5L with LEVEL_NAME
     * "level_5". Both get userId under the CHARACTER key.
     */
    fun logAchievedLevelEvent(level: Long, userId: String?) {

        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_LEVEL, "" + level)
        // The Facebook bundle uses Firebase's CHARACTER constant as its key name.
        bundleFB.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, bundleFB)

        val bundle = Bundle()
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level)
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "level_$level")
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle)


    }

    /**
     * Facebook takes totalValue as the event's value-to-sum argument, not as a bundle entry.
     * Firebase puts it under VALUE as a double, e.g. 150.0 for both.
     */
    fun logSpentCreditsEvent(itemId: String?, virtualCurrencyName: String?, totalValue: Double) {

        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId)
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, virtualCurrencyName)
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, totalValue, bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, virtualCurrencyName)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, totalValue)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)


    }

    /**
     * Builds a Volley error listener that logs a fixed line and ignores the error details.
     */
    private fun onSendDataToVTCError(): Response.ErrorListener {
        return Response.ErrorListener {
            Log.i(TAG, "onErrorResponse")
        }
    }

    /**
     * Builds a success listener that logs code, message and data. A missing or wrongly typed key
     * throws JSONException, which is caught and logged.
     */
    private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            try {
                val code = response!!.getInt("code")
                val message = response.getString("message")
                val data = response.getString("data")
                Log.i(TAG, "code = $code")
                Log.i(TAG, "message = $message")
                Log.i(TAG, "data = $data")
                Log.i(TAG, "onResponse")
            } catch (e: JSONException) {
                Log.e(TAG, "JSONException ${e.message}")
            }

        }
    }

}
