package com.valraren.gamesdk.utils

import android.app.Activity
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.widgets.DetailTinTucDialog
import com.valraren.gamesdk.widgets.ImageButtonDialog
import com.valraren.splay.R
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Utils {
    private val TAG = Utils::class.java.simpleName
    private const val IV_LENGTH = 16

    fun isNetworkAvailable(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun isWifiConnected(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * The id is made once (ANDROID_ID, or a random UUID without one) and kept under DEVICE_ID,
     * which SplayGameSDK.getDeviceID reads back.
     */
    fun getDeviceId(context: Context?): String {
        if (context == null) {
            return ""
        }
        var deviceId = SharedPrefHelper.readString(context, SharedPrefHelper.DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: UUID.randomUUID().toString()
            SharedPrefHelper.writeString(context, SharedPrefHelper.DEVICE_ID, deviceId)
        }
        return deviceId
    }

    /** The SIM's operator name, "" without one. */
    fun getCarrier(context: Context?): String {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
        return tm.simOperatorName ?: ""
    }

    /** The name of the network the device is registered on, "" without one. */
    fun getOperatorName(context: Context?): String {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
        return tm.networkOperatorName ?: ""
    }

    fun getAppVersionName(context: Context?): String {
        if (context == null) {
            return ""
        }
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * The distribution agency this build was made for: the "agency_id" manifest meta-data, or null.
     */
    fun getAgencyId(context: Context?): String? {
        if (context == null) {
            return null
        }
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get("agency_id")?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Firebase parameters of an event sent in GTM mode: the event, its value and who sent it.
     */
    fun getBundleAppsFlyer(context: Context?, eventName: String, value: String): Bundle {
        val bundle = Bundle()
        bundle.putString("event_name", eventName)
        bundle.putString("event_value", value)
        if (context != null) {
            val preferenceHelper = SplayPrefHelper.getInstance(context)
            bundle.putString("appsflyer_id", preferenceHelper.appsFlyerId)
            bundle.putString("user_id", preferenceHelper.userId)
            bundle.putString("package_name", context.packageName)
        }
        return bundle
    }

    /**
     * Makes a message fit an analytics parameter: one line, at most 100 characters.
     */
    fun standardizeLog(log: String?): String? {
        return log?.replace(Regex("\\s+"), " ")?.trim()?.take(100)
    }

    /**
     * Writes the text AES-encrypted to the app's private file fileName; failures are only logged.
     */
    fun encrypt(plainText: String, fileName: String, context: Context?) {
        if (context == null) {
            return
        }
        try {
            val iv = ByteArray(IV_LENGTH)
            SecureRandom().nextBytes(iv)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(context), IvParameterSpec(iv))
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                it.write(iv)
                it.write(encrypted)
            }
        } catch (e: Exception) {
            Log.e(TAG, "encrypt: " + e.message)
        }
    }

    /**
     * Reads back what encrypt wrote; "" when the file is missing or unreadable.
     */
    fun decrypt(fileName: String, context: Context?): String {
        if (context == null) {
            return ""
        }
        return try {
            val bytes = context.openFileInput(fileName).use { it.readBytes() }
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey(context), IvParameterSpec(bytes, 0, IV_LENGTH))
            String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    private fun secretKey(context: Context): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256").digest(context.packageName.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(digest.copyOf(16), "AES")
    }

    fun showWelcomeMessage(context: Context?, userName: String?) {
        if (context == null) {
            return
        }
        Toast.makeText(context, context.getString(R.string.welcome_message, userName ?: ""), Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the in-game button panel or a banner popup in a dialog tagged TAG_DIALOG, which the
     * hosted fragments look up to close it. A dialog already open under that tag is replaced.
     */
    fun showDialog(fragmentName: String, activity: Activity) {
        val fragmentManager = activity.fragmentManager
        (fragmentManager.findFragmentByTag(Constants.TAG_DIALOG) as DialogFragment?)?.dismiss()
        val dialog = ImageButtonDialog()
        val bundle = Bundle()
        bundle.putString(Constants.FRAGMENT_NAME, fragmentName)
        dialog.arguments = bundle
        dialog.show(fragmentManager, Constants.TAG_DIALOG)
    }

    /**
     * Opens news item id in a dialog tagged TAG_DETAIL_DIALOG; context must be an Activity.
     */
    fun showDialogDetail(id: Int, context: Context) {
        DetailTinTucDialog(id, context).show((context as Activity).fragmentManager, Constants.TAG_DETAIL_DIALOG)
    }

    /** A day, as "dd/MM/yyyy", of a time in milliseconds. */
    fun getDate(timeMillis: Long): String {
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(timeMillis))
    }

    /** Now, in milliseconds. */
    @get:JvmName("localTimeMillis")
    val localTime: Long
        get() = System.currentTimeMillis()

    fun getLocalTime(): Long = localTime

    /** Now, in seconds, the unit of the servers' *DateInt fields. */
    @get:JvmName("localTimeSeconds")
    val localTimeSecond: Long
        get() = System.currentTimeMillis() / 1000

    fun getLocalTimeSecond(): Long = localTimeSecond

    /** The time of an event, given in seconds, as "HH:mm dd/MM/yyyy". */
    fun getTimeSuKien(timeSeconds: Long): String {
        return SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(Date(timeSeconds * 1000))
    }

    /** The date of a news item, given in milliseconds, as "dd/MM/yyyy". */
    fun getDateForDetail(timeMillis: Long): String {
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(timeMillis))
    }

    fun getScreenOrientation(activity: Activity?): Int {
        return activity?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_UNDEFINED
    }

    /** Groups the digits by thousands: 1234567 with "." gives "1.234.567". */
    fun convertMoneyToString(money: Long, separator: String): String {
        val digits = Math.abs(money).toString()
        val grouped = StringBuilder()
        for (i in digits.indices) {
            if (i > 0 && (digits.length - i) % 3 == 0) {
                grouped.append(separator)
            }
            grouped.append(digits[i])
        }
        return (if (money < 0) "-" else "") + grouped
    }

    /**
     * Scales the bitmap so that its longer side is maxLength, keeping its proportions. A maxLength
     * of 0 or less (a view not yet laid out) leaves it as it is.
     */
    fun resizeBitmap(bitmap: Bitmap, maxLength: Int): Bitmap {
        val longer = Math.max(bitmap.width, bitmap.height)
        if (maxLength <= 0 || longer == 0) {
            return bitmap
        }
        val ratio = maxLength.toFloat() / longer
        val width = Math.max(1, Math.round(bitmap.width * ratio))
        val height = Math.max(1, Math.round(bitmap.height * ratio))
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /** A link that opens the page in the Facebook app. */
    fun getFacebookPageURL(url: String): String? {
        return "fb://facewebmodal/f?href=$url"
    }

    /** Opens the link in the Facebook app, or in the browser without it. */
    fun startFBbyLink(url: String, activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL(url))))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /** Opens the SMS app with "MID OTP <user>" to 8030, the message that asks for an OTP. */
    fun sendSMS(activity: Activity, userName: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:8030"))
        intent.putExtra("sms_body", "MID OTP " + (userName ?: ""))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "sendSMS: " + e.message)
        }
    }
}
