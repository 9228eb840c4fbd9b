package com.valraren.gamesdk

import android.app.Application
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.igaworks.v2.core.AdBrixRm
import com.igaworks.v2.core.application.AbxActivityHelper
import com.igaworks.v2.core.application.AbxActivityLifecycleCallbacks

/**
 * Base application of a game that uses the SDK. AdBrix needs the Application and must see every
 * activity, so it is started here, once per process, from the AdBrixRmAppKey and
 * AdBrixRmSecretKey meta-data. Without both keys AdBrix stays off.
 */
open class SplayApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        try {
            val bundle = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
            val adBrixRmAppKey = bundle?.getString("AdBrixRmAppKey")
            val adBrixRmSecretKey = bundle?.getString("AdBrixRmSecretKey")
            if (!TextUtils.isEmpty(adBrixRmAppKey) && !TextUtils.isEmpty(adBrixRmSecretKey)) {
                AbxActivityHelper.initializeSdk(this, adBrixRmAppKey, adBrixRmSecretKey)
                AdBrixRm.setEventUploadCountInterval(AdBrixRm.AdBrixEventUploadCountInterval.MIN)
                AdBrixRm.setEventUploadTimeInterval(AdBrixRm.AdBrixEventUploadTimeInterval.MIN)
                AdBrixRm.setPushEnable(true)
                registerActivityLifecycleCallbacks(AbxActivityLifecycleCallbacks())
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        }
    }

    companion object {
        private const val TAG = "SplayApplication"
    }
}
