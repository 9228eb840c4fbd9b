/*
 * Application entry that sets up the Facebook SDK, runs SplayApplication's own start-up, and then
 * starts AppsFlyer attribution with a listener that only logs. attachBaseContext installs MultiDex
 * before onCreate runs.
 */
package com.alterio.application;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.valraren.gamesdk.SplayApplication;

import java.util.Map;

public class VtcApplication extends SplayApplication {
    @Override
    public void onCreate() {
        // The id is set before sdkInitialize so that initialisation picks it up, and both run
        // before super.onCreate, so the parent's start-up code finds Facebook already set up.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        super.onCreate();
        Log.d("OneSignal", "OneSignal:init start");
        Log.d("OneSignal", "OneSignal:init end");


        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Every key and value is logged as it is, and nothing is stored or passed on.
                for (String attrName : conversionData.keySet()) {
                    Log.e("unity-AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.e("unity-AppsFlyer", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                // Same logging as onConversionDataSuccess, but for deep-link attribution, whose
                // values are Strings.
                for (String attrName : conversionData.keySet()) {
                    Log.e("unity-AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.e("unity-AppsFlyer", "onAttributionFailure : " + errorMessage);
            }
        };

        // init has to come before start, because start uses the key and listener registered here.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().start(getApplicationContext());
        // Debug logging is switched on only after start, so log output from start itself is not
        // covered.
        AppsFlyerLib.getInstance().setDebugLog(true);
    }
    @Override
    public void attachBaseContext(Context base){

        super.attachBaseContext(base);
        // MultiDex.install needs the base context attached by the super call, so this line has to
        // follow it.
        MultiDex.install(this);
    }
}
