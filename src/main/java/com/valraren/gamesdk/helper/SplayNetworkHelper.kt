/*
 * Builds and sends the SDK's backend HTTP requests through Volley. Each public method formats an
 * endpoint from apiDomain and apiKey, fills a parameter map in a private helper, wraps both in a
 * SplayJsonRequest with a DefaultRetryPolicy, and adds it to the shared requestQueue; results
 * reach the caller only through the passed listeners. init must run first on the singleton: it
 * stores the context, takes the queue from VolleyHelper, picks key and domain from the "sandbox"
 * manifest flag, and resolves agency ids. getRemoteConfiguration probes domain reachability off
 * the main thread and stores the chosen domain, which later account and billing calls read. The
 * content, ranking and purchase calls use fixed hosts and never read apiDomain.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayJsonRequest
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Callers normally use the single instance from the companion. Every request method reads fields
 * that init fills, so calling one before init leaves apiKey and apiDomain null, and the `!!` on
 * splayPreferenceHelper or requestQueue then throws.
 */
class SplayNetworkHelper {
    /**
     * Set only by init and held for the life of this instance. It is passed to every Utils call
     * and to each Toast.
     */
    private var context: Context? = null
    /**
     * Read from the "sandbox" manifest meta-data in init. A true value selects the sandbox key and
     * the staging gateway.
     */
    private var isSandboxMode: Boolean = false
    private var apiKey: String? = null
    /**
     * Sent as agency_id. init fills it only while it is still empty, first from the preference
     * helper and then from Utils.getAgencyId, so a second init keeps the first value it found.
     */
    private var splayAgencyId: String? = null
    /**
     * Sent as local_agency_id. Unlike splayAgencyId it never comes from preferences and is
     * recomputed by Utils.getAgencyId on every init.
     */
    private var clientAgencyId: String? = null
    /**
     * Base of every account and billing endpoint. init sets it to the production or staging
     * gateway, and the getRemoteConfiguration callback may replace it with the backup gateway.
     * That choice then holds for all later calls on this instance.
     */
    private var apiDomain: String? = null
    private var splayPreferenceHelper: SplayPrefHelper? = null
    /**
     * Initial socket timeout for DefaultRetryPolicy. With one retry and the default backoff
     * multiplier of 1, Volley waits 10000 ms on the first try and 10000 + 10000 × 1 = 20000 ms on
     * the retry. A request can therefore run about 30 s before the error listener fires.
     */
    private val MY_SOCKET_TIMEOUT_MS = 10000

    /**
     * Private one-method callback that links ApiDomainTask to getRemoteConfiguration. It is
     * invoked on the main thread from onPostExecute.
     */
    private interface ApiDomainInterface {
        /**
         * Receives the domain chosen by ApiDomainTask, or the one it started from when none answered.
         */
        fun callback(domain: String?)
    }

    // Resolves a reachable API domain off the main thread, then hands it to the listener
    private inner class ApiDomainTask(
        private val listener: ApiDomainInterface,
        private val defaultDomain: String?
    ) : AsyncTask<Void, Void, String>() {

        /**
         * Runs on a worker thread, which keeps the blocking probes of getApiDomain off the UI
         * thread. Because the task is an inner class it can call the outer getApiDomain and read
         * its context.
         */
        override fun doInBackground(vararg urls: Void): String? {
            return getApiDomain(defaultDomain)
        }

        /**
         * Runs on the main thread. A null or empty result means no domain answered: the listener
         * then gets the domain it started from, whose request fails into the caller's error
         * listener (the cached configuration).
         */
        override fun onPostExecute(result: String?) {
            Log.i(TAG, "result = $result")
            if (!TextUtils.isEmpty(result)) {
                Log.i(TAG, "request callback ")
                listener.callback(result)
            } else {
                listener.callback(defaultDomain)
            }
        }
    }

    /**
     * Must run before any request method. It stores the context, copies VolleyHelper's queue into
     * the companion requestQueue, and reads the application's manifest meta-data. It returns this
     * so the call can be chained on the instance. When the application has no meta-data bundle,
     * apiKey and apiDomain stay null and isSandboxMode keeps its previous value.
     */
    fun init(context: Context?, apiKey: String?, sandboxApiKey: String?): SplayNetworkHelper {
        this.context = context

        splayPreferenceHelper = SplayPrefHelper.getInstance(context)
        VolleyHelper.getInstance(context)
        // The queue lives in the companion object, so every instance, cancelRequests and
        // loginGoogle share this one reference.
        requestQueue = VolleyHelper.requestQueue

        try {
            // A null context makes `!!` throw here. The NullPointerException catch below logs it
            // and leaves keys, domain and agency ids unset.
            val applicationInfo = context!!.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData

            if (bundle != null) {
                // Bundle.getBoolean returns false when the key is absent, so a manifest without
                // "sandbox" runs against production.
                isSandboxMode = bundle.getBoolean("sandbox")

                // Example: preferences hold "A1", so splayAgencyId becomes "A1". If preferences
                // are empty, Utils.getAgencyId(context) supplies the id instead. Once the id is
                // non-empty, later init calls skip this block.
                if (splayAgencyId == null || TextUtils.isEmpty(splayAgencyId)) {
                    splayAgencyId = splayPreferenceHelper!!.agencyId
                    if (TextUtils.isEmpty(splayAgencyId)) {
                        splayAgencyId = Utils.getAgencyId(context)
                    }
                }

                // Recomputed on every init, so clientAgencyId can differ from splayAgencyId when
                // preferences held an earlier id.
                clientAgencyId = Utils.getAgencyId(context)

                // Only one of the two keys passed to init is stored. The other argument is dropped
                // for the life of this instance.
                if (isSandboxMode) {
                    this.apiKey = sandboxApiKey
                    this.apiDomain = "https://staging-gateway.example"
                } else {
                    this.apiKey = apiKey
                    this.apiDomain = "https://gateway.example" // Api domain
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

        return this
    }

    /**
     * Blocking: it may make two HTTP probes of up to 6 s each, so it must only run from
     * ApiDomainTask. It tries the given domain first, then the fixed backup, and returns an empty
     * string when neither answers. A null or malformed given domain counts as unreachable, so the
     * backup is still tried.
     */
    private fun getApiDomain(defaultApiDomain: String?): String? {
        Log.i(TAG, "getApiDomain")
        var defaultDomain = defaultApiDomain
        // The local is overwritten with the backup before the backup probe runs, so when the
        // backup answers, the backup is what gets returned and logged.
        if (!isReachable(context, defaultDomain)) {
            defaultDomain = "https://gateway-backup.example"
            if (!isReachable(context, "https://gateway-backup.example")) {
                return ""
            }
        }

        Log.i(TAG, "defaultApiDomain = $defaultDomain")
        return defaultDomain
    }

    /**
     * Returns true only when the device reports a connected active network and a request to the
     * domain answers with status 200. Any other status, such as 404 or 503, and any exception
     * caught below give false. context must already be set, because the `!!` here sits outside the
     * try and would throw inside ApiDomainTask.
     */
    private fun isReachable(context: Context?, domain: String?): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo

        // With no connected network, false is returned at once without opening a socket.
        // getApiDomain then fails the backup check just as fast and returns "".
        if (networkInfo != null && networkInfo.isConnected) {
            try {
                val url = URL(domain)
                val urlc = url.openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Android Application")
                urlc.connectTimeout = 3000
                urlc.readTimeout = 3000
                urlc.connect()
                // The status is read inside try so disconnect runs whether reading it succeeds or
                // throws. A throw here still reaches the catches below and yields false.
                return try { urlc.responseCode == 200 } finally { urlc.disconnect() }
            } catch (e: IOException) {
                Log.e(TAG, "IOException " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "NullPointerException " + e.message)

            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException " + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
            }

        }
        return false
    }

    /**
     * Domain resolution and the request are chained. ApiDomainTask receives the current apiDomain
     * and probes it on a worker thread, and only the main-thread callback builds and queues the
     * configuration request. success or error therefore arrives after up to two probes plus the
     * Volley timeouts. Other calls made in the meantime still use the old apiDomain.
     */
    fun getRemoteConfiguration(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getRemoteConfiguration")
        val listener = object : ApiDomainInterface {
            override fun callback(domain: String?) {
                // Writing the chosen domain to the field makes later login, billing and account
                // calls go to the backup gateway whenever the primary did not answer.
                apiDomain = domain
                // Positional specifiers put the domain in %1 and the key in %2. A null value is
                // formatted as the text "null", which happens when init found no meta-data.
                val endpoint = String.format("%1\$s/appconfig/default.aspx?api_key=%2\$s", apiDomain, apiKey)

                Log.i(TAG, "endpoint = $endpoint")
                val request = SplayJsonRequest(
                    Request.Method.POST,
                    endpoint,
                    remoteConfigurationParams,
                    success,
                    error
                )
                // Same policy as the other requests: 10 s on the first try, then one retry at 20
                // s.
                request.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                request.setShouldCache(false)
                requestQueue!!.add(request)
            }
        }

        // Each call creates a new task, since an AsyncTask instance can be executed only once.
        // execute is meant to be called from the main thread.
        ApiDomainTask(listener, apiDomain).execute()
    }

    /**
     * Sends the token and agency id in the query string and reuses remoteConfigurationParams as
     * the body. Unlike most methods here, it queues nothing and raises nothing when requestQueue
     * is null.
     */
    fun getInAppProduct(
        accessToken: String?, success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        Log.i(TAG, "getInAppProduct")
        val endpoint = String.format(
            "%1\$s/billingapi/server/get_inapp_product.aspx?api_key=%2\$s&access_token=%3\$s&agency_id=%4\$s",
            apiDomain, apiKey, accessToken, splayAgencyId
        )
        Log.i(TAG, "endpoint- getInAppProduct")
        val request = SplayJsonRequest(
            Request.Method.POST, endpoint,
            remoteConfigurationParams, success, error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.setShouldCache(false)

        requestQueue?.let {
            it.add(request)
        }
    }

    /**
     * Recomputed on every read, so it reflects the current agency ids and advertising id. Values
     * may be null: tracking_id is null when init has not set the preference helper, and device_id
     * is left out when context is null. agency_id and local_agency_id appear only when their ids
     * are non-empty.
     */
    private val remoteConfigurationParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()
            params["client_version"] = Utils.getAppVersionName(context)
            if (context != null) {
                params["device_id"] = Utils.getDeviceId(context)
            }
            params["device_os"] = "android"
            params["tracking_id"] = splayPreferenceHelper?.googleAdvertising

            if (!TextUtils.isEmpty(splayAgencyId)) {
                Log.i(TAG, "splayAgencyId = $splayAgencyId")
                params["agency_id"] = splayAgencyId!!
            }
            if (!TextUtils.isEmpty(clientAgencyId)) {
                params["local_agency_id"] = clientAgencyId!!
            }

            return params
        }

    /**
     * Reads apiDomain as it stands, so it uses the resolved domain only after the
     * getRemoteConfiguration callback has run. No tag is set, so cancelRequests cannot remove it.
     */
    fun checkDevice(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/check_device?api_key=%2\$s", apiDomain, apiKey)

        Log.i(TAG, "checkDevice = $endpoint")
        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            checkDeviceParams,
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Dereferences the preference helper with `!!`, so it throws if init has not run.
     * remoteConfigurationParams instead tolerates a missing helper.
     */
    private val checkDeviceParams: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            params["device_id"] = Utils.getDeviceId(context)
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

            if (!TextUtils.isEmpty(splayAgencyId))
                params["agency_id"] = splayAgencyId!!

            if (!TextUtils.isEmpty(clientAgencyId))
                params["local_agency_id"] = clientAgencyId!!

            return params
        }

    /**
     * The tag is stored on the request so that cancelRequests(tag) can drop it while it is queued
     * or in flight.
     */
    fun login(
        tag: String?,
        username: String,
        password: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/login?api_key=%2\$s", apiDomain, apiKey)

        Log.i(TAG, "endpoint - login$endpoint")
        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getLoginParams(username, password),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Null or empty credentials are left out of the map rather than sent as empty strings.
     * guestLogin relies on this by passing "" for both, so a guest request carries only device,
     * version and agency fields. tracking_id is added only when the preference helper exists.
     */
    private fun getLoginParams(username: String?, password: String?): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(username)) {
            params["username"] = username!!
        }

        if (!TextUtils.isEmpty(password)) {
            params["password"] = password!!
        }

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        if (splayPreferenceHelper != null) {
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        }

        return params
    }

    fun guestLogin(
        tag: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Exceptions raised while building or queuing, such as the `!!` on a null queue before
        // init, are only logged here. In that case neither listener is called.
        try {
            val endpoint = String.format("%1\$s/accountapiv4/server/fast_login.aspx?api_key=%2\$s", apiDomain, apiKey)

            Log.i(TAG, "endpoint - guestLogin$endpoint")
            val request = SplayJsonRequest(
                Request.Method.POST,
                endpoint,
                getLoginParams("", ""),
                success,
                error
            )
            request.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            request.tag = tag
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } catch (e: Exception) {
            Log.e(TAG, "guestLogin - Exception = " + e.message)
        }

    }

    /**
     * All profile fields go through getLoginFBParams, which leaves out the empty ones. The tag
     * lets cancelRequests reach this request.
     */
    fun loginFacebook(
        tag: String?,
        facebookId: String,
        email: String,
        facebookUserName: String,
        facebookName: String,
        facebookGender: String,
        tokenBusiness: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/oauth_facebook.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getLoginFBParams(
                facebookId,
                email,
                facebookUserName,
                facebookName,
                facebookGender,
                tokenBusiness
            ),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getLoginFBParams(
        facebookId: String?,
        email: String?,
        facebookUsername: String?,
        facebookName: String?,
        facebookGender: String?,
        facebookToken: String?
    ): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(facebookId)) {
            params["facebookId"] = facebookId!!
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email!!
        }
        if (!TextUtils.isEmpty(facebookUsername)) {
            params["facebookUserName"] = facebookUsername!!
        }
        // facebookName falls back to the user name. A name of "" with a user name of "abc" sends
        // facebookName = "abc". If both are empty, facebookName is sent as "". A null user name
        // together with an empty name throws at `!!`.
        if (!TextUtils.isEmpty(facebookName)) {
            params["facebookName"] = facebookName!!
        } else {
            params["facebookName"] = facebookUsername!!
        }
        if (!TextUtils.isEmpty(facebookGender)) {
            params["facebookGender"] = facebookGender!!
        }

        if (!TextUtils.isEmpty(facebookToken)) {
            params["facebookToken"] = facebookToken!!
        }

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Checks connectivity first and shows the network error toast instead of queuing when offline.
     * All exceptions are logged and swallowed, so on these paths neither listener fires.
     */
    fun loginGoogle(
        tag: String?,
        googleId: String,
        email: String,
        userName: String,
        gender: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        try {
            if (Utils.isNetworkAvailable(context)) {
                val endpoint = String.format("%1\$s/accountapiv4/server/create_info_google?api_key=%2\$s", apiDomain, apiKey)

                Log.i(TAG, "loginGoogle - endpoint = $endpoint")
                val request = SplayJsonRequest(
                    Request.Method.POST,
                    endpoint,
                    getLoginGGParams(googleId, email, userName, gender),
                    success,
                    error
                )
                request.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                request.tag = tag
                request.setShouldCache(false)

                // If the static queue is still null, for example when init has not run, it is read
                // again from VolleyHelper. If that is also null, the maintenance toast is shown
                // and nothing is sent.
                if (requestQueue == null) {
                    requestQueue = VolleyHelper.requestQueue
                }
                if (requestQueue != null) {
                    requestQueue!!.add(request)
                } else {
                    Toast.makeText(
                        context,
                        context!!.getString(R.string.maintain_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                Toast.makeText(
                    context,
                    context!!.getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loginGoogle - Exception = " + e.message)
        }

    }

    /**
     * Google fields use the keys googleId, googleEmail and googleName, each added only when
     * non-empty. Device, version and agency fields follow the same rules as getLoginParams, except
     * that tracking_id here requires the preference helper.
     */
    private fun getLoginGGParams(
        googleId: String?,
        email: String?,
        googleUsername: String?,
        googleGender: String?
    ): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(googleId)) {
            params["googleId"] = googleId!!
        }
        if (!TextUtils.isEmpty(email)) {
            params["googleEmail"] = email!!
        }
        if (!TextUtils.isEmpty(googleUsername)) {
            params["googleName"] = googleUsername!!
        }

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    fun registerByUsername(
        tag: String?,
        username: String,
        password: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Exceptions while building or queuing are caught and logged, so a missing queue ends the
        // call without a listener callback.
        try {
            val endpoint = String.format("%1\$s/accountapiv4/server/register?api_key=%2\$s", apiDomain, apiKey)

            Log.i(TAG, "endpoint = $endpoint")
            val request = SplayJsonRequest(
                Request.Method.POST,
                endpoint,
                getRegisterParams(username, password),
                success,
                error
            )
            request.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            request.setShouldCache(false)
            request.tag = tag
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } catch (e: Exception) {
            Log.e(TAG, "registerByUsername - Exception = " + e.message)
        }

    }

    /**
     * Username and password are always sent, even when empty, unlike getLoginParams, which leaves
     * empty ones out. `!!` throws only on null. The device id is fetched twice, once for the map
     * and once for the log.
     */
    private fun getRegisterParams(username: String?, password: String?): Map<String, String> {
        val params = HashMap<String, String>()

        params["username"] = username!!
        params["password"] = password!!
        params["device_id"] = Utils.getDeviceId(context)
        Log.i(TAG, "device_id = " + Utils.getDeviceId(context))
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
            Log.i(TAG, "splayAgencyId = $splayAgencyId")
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
            Log.i(TAG, "clientAgencyId = $clientAgencyId")
        }

        if (splayPreferenceHelper != null) {
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        }

        return params
    }

    /**
     * The username argument is sent under the key mobile by getRegisterMobileParams. When offline,
     * a toast is shown and nothing is queued. Errors while queuing are logged and never reach the
     * listeners.
     */
    fun registerByMobile(
        tag: String?,
        username: String,
        password: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        try {
            if (Utils.isNetworkAvailable(context)) {
                val endpoint = String.format(
                    "%1\$s/accountapiv4/server/register_mobile.aspx?api_key=%2\$s",
                    apiDomain,
                    apiKey
                )

                val request = SplayJsonRequest(
                    Request.Method.POST,
                    endpoint,
                    getRegisterMobileParams(username, password),
                    success,
                    error
                )
                request.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                request.tag = tag
                request.setShouldCache(false)
                requestQueue!!.add(request)
            } else {
                Toast.makeText(
                    context,
                    context!!.getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "registerByMobile - Exception = " + e.message)
        }

    }

    /**
     * Mobile and password are sent exactly as given, empty strings included. Agency ids are added
     * only when non-empty.
     */
    private fun getRegisterMobileParams(mobile: String?, password: String?): Map<String, String> {
        val params = HashMap<String, String>()
        params["mobile"] = mobile!!
        params["password"] = password!!

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Sends mobile, password and otp together to the register_mobile_active endpoint. The tag
     * allows cancelRequests to reach it.
     */
    fun activeMobileRegister(
        tag: String?,
        username: String,
        password: String,
        countryCode: String,
        otp: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/register_mobile_active.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getActiveMobileRegisterParams(username, password, countryCode, otp),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getActiveMobileRegisterParams(
        mobile: String?,
        password: String?,
        countryCode: String?,
        otp: String?
    ): Map<String, String> {
        // otp is always included, alongside the same device and agency fields that
        // getRegisterMobileParams builds.
        val params = HashMap<String, String>()
        params["mobile"] = mobile!!
        params["password"] = password!!

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION

        params["otp"] = otp!!

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * No tag is set, so this request cannot be cancelled through cancelRequests.
     */
    fun logout(
        userId: String?, success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/logout?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getLogoutParams(userId),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Public and typed to allow null values, unlike most of the other builders. A null userId is
     * stored as a null user_id value rather than left out.
     */
    fun getLogoutParams(userId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["user_id"] = userId
        params["device_id"] = Utils.getDeviceId(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * The access token and key travel in the query string. The body carries only the agency and
     * tracking fields from userInfoParams.
     */
    fun getUserInfo(
        tag: String?,
        accessToken: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/get_user_info.aspx?access_token=%2\$s&api_key=%3\$s",
            apiDomain,
            accessToken,
            apiKey
        )

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            userInfoParams,
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        requestQueue!!.add(request)
    }

    /**
     * Carries no device fields, only agency ids when non-empty plus the advertising id. It throws
     * if the preference helper is null.
     */
    private val userInfoParams: Map<String, String>
        get() {
            val params = HashMap<String, String>()

            if (!TextUtils.isEmpty(splayAgencyId)) {
                params["agency_id"] = splayAgencyId!!
            }

            if (!TextUtils.isEmpty(clientAgencyId)) {
                params["local_agency_id"] = clientAgencyId!!
            }

            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

            return params
        }

    /**
     * Sends the fields from getUpdateQuickLoginParams to update_profile. Because empty fields are
     * left out, passing "" for email sends no email key at all.
     */
    fun bindAccount(
        tag: String?,
        userId: String,
        userName: String,
        password: String,
        email: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/update_profile.aspx?api_key=%2\$s", apiDomain, apiKey)

        Log.i(TAG, "endpoint = $endpoint")
        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getUpdateQuickLoginParams(userId, userName, password, email),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getUpdateQuickLoginParams(
        userid: String?,
        username: String?,
        password: String?,
        email: String?
    ): Map<String, String> {
        // Each account field is optional and added only when non-empty. The device, carrier and
        // agency fields are always attempted.
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(userid)) {
            params["user_id"] = userid!!
        }

        if (!TextUtils.isEmpty(username)) {
            params["username"] = username!!
        }

        if (!TextUtils.isEmpty(password)) {
            params["password"] = password!!
        }

        if (!TextUtils.isEmpty(email)) {
            params["email"] = email!!
        }

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * The request is queued only when Utils.isNetworkAvailable returns true. Otherwise a toast
     * appears and neither listener is called. partnerInfo is passed into the productId slot of
     * logInAppPurchaseParams and is sent as partner_info.
     */
    fun logInAppPurchase(
        tag: String?,
        accessToken: String?,
        partnerInfo: String,
        amount: String,
        transactionId: String,
        description: String,
        verificationInfo: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        if (Utils.isNetworkAvailable(context)) {
            val endpoint = String.format(
                "%1\$s/billingapiv4/server/from_inapp.aspx?access_token=%2\$s&api_key=%3\$s",
                apiDomain,
                accessToken,
                apiKey
            )

            val request = SplayJsonRequest(
                Request.Method.POST,
                endpoint, logInAppPurchaseParams(
                    amount, partnerInfo, transactionId,
                    description, verificationInfo
                ), success, error
            )
            request.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            request.tag = tag
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } else {
            Toast.makeText(
                context!!, context!!.getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Every purchase field is sent, empty or not. A null transactionId or description throws at
     * `!!`.
     */
    private fun logInAppPurchaseParams(
        amount: String, productId: String,
        transactionId: String?, description: String?, verificationInfo: String
    ): Map<String, String> {
        val params = HashMap<String, String>()
        params["amount"] = amount
        params["transaction_id"] = transactionId!!
        params["description"] = description!!
        params["device_os"] = "android"
        params["verification_info"] = verificationInfo
        params["device_id"] = Utils.getDeviceId(context)
        params["partner_info"] = productId

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Builds an avatar path by nesting the numeric id under two bucket folders. Example:
     * "1234567890" gives the folder 1234 (id / 1000000), then 1234567 (id / 1000), then
     * 1234567890, then the file 1234567890.png.200.200.cache. A null or non-numeric id makes
     * BigInteger throw, and the catch returns "".
     */
    fun getAvatarLink(userId: String?): String {
        var url = ""
        try {
            val bigID = BigInteger(userId)

            url = "http://media.example/avatar/account/"
            url = (url + bigID.divide(BigInteger("1000000")).toString() + "/"
                    + bigID.divide(BigInteger("1000")) + "/" + bigID + "/")
            url += "$bigID.png.200.200.cache"
        } catch (e: Exception) {
            url = ""
        }

        return url
    }

    /**
     * The name is sent in the body only when non-empty. The lookup itself is decided by the
     * response passed to the listeners.
     */
    fun checkUserInfo(
        tag: String?,
        username: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        Log.i(TAG, "endpoint = $endpoint")
        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getCheckInfoParams(username),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getCheckInfoParams(username: String): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * forgot_by_mobile is shared by three methods. This one sends step "1" with the mobile digits,
     * checkOTPInResetPass sends step "2" with the otp, and resetPassByMobile sends step "3" with
     * the new password. This class keeps nothing between the steps, so the caller must supply the
     * same username and digits in each call.
     */
    fun checkLastDigitsMobile(
        tag: String?,
        username: String,
        lastDigit: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getCheckLastDigitsMobileParams(username, lastDigit), success, error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * lastdigit is sent under the key hidemobile. The username is required, and a null value
     * throws at `!!`.
     */
    private fun getCheckLastDigitsMobileParams(mobile: String?, lastdigit: String): Map<String, String> {
        val params = HashMap<String, String>()

        params["username"] = mobile!!
        params["step"] = "1"
        params["hidemobile"] = lastdigit

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * The body holds only the username plus the agency and tracking fields. No device data is sent
     * on this path.
     */
    fun resetPassByEmail(
        tag: String?,
        username: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_email.aspx?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getResetPassByEmailParams(username),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getResetPassByEmailParams(username: String?): Map<String, String> {
        val params = HashMap<String, String>()

        params["username"] = username!!

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    fun checkOTPInResetPass(
        tag: String?,
        username: String,
        otp: String,
        lastDigits: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getCheckOTPInResetPassParams(username, otp, lastDigits),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * This three-argument overload sets step "2". The four-argument overload below sets step "3"
     * and adds new_password, and Kotlin picks between them by argument count.
     */
    private fun getCheckOTPInResetPassParams(username: String?, otp: String, lastdigit: String): Map<String, String> {
        val params = HashMap<String, String>()

        params["username"] = username!!
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastdigit

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    fun resetPassByMobile(
        tag: String?,
        username: String,
        otp: String,
        lastDigits: String,
        newPassword: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint, getCheckOTPInResetPassParams(
                username, otp, lastDigits, newPassword
            ), success, error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getCheckOTPInResetPassParams(
        username: String?,
        otp: String,
        lastdigit: String,
        newPass: String
    ): Map<String, String> {
        // Same fields as the step "2" builder, plus new_password. The otp and digits are sent
        // again.
        val params = HashMap<String, String>()

        params["username"] = username!!
        params["step"] = "3"
        params["otp"] = otp
        params["hidemobile"] = lastdigit
        params["new_password"] = newPass

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * The token and key go in the query string. Passport, old passport, email and mobile are each
     * added to the body only when non-empty.
     */
    fun updatePassport(
        tag: String?,
        accessToken: String?, passport: String,
        oldPassport: String, email: String,
        mobile: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/change_passport.aspx?access_token=%2\$s&api_key=%3\$s",
            apiDomain,
            accessToken,
            apiKey
        )

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint, getUpdatePassportParams(
                passport, oldPassport,
                email, mobile
            ), success, error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag

        requestQueue!!.add(request)
    }

    /**
     * currentPassport is sent as old_passport. Device, carrier, version and agency fields follow
     * the same pattern as the login builders.
     */
    private fun getUpdatePassportParams(
        passport: String, currentPassport: String,
        newEmail: String, newMobile: String
    ): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(passport)) {
            params["passport"] = passport
        }
        if (!TextUtils.isEmpty(currentPassport)) {
            params["old_passport"] = currentPassport
        }
        if (!TextUtils.isEmpty(newEmail)) {
            params["email"] = newEmail
        }
        if (!TextUtils.isEmpty(newMobile)) {
            params["mobile"] = newMobile
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Uses a 30000 ms initial timeout, which becomes 60000 ms on its single retry with the default
     * multiplier. When offline, only a toast is shown. The key and token go in both the query and
     * the body.
     */
    fun uploadImage(
        accessToken: String?, image: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        if (Utils.isNetworkAvailable(context)) {
            val endpoint = String.format(
                "%1\$s/accountapiv4/server/upload_image.aspx?api_key=%2\$s&access_token=%3\$s",
                apiDomain,
                apiKey,
                accessToken
            )

            val request = SplayJsonRequest(
                Request.Method.POST,
                endpoint, getUploadImageParams(image, accessToken),
                success, error
            )
            request.retryPolicy = DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } else {
            Toast.makeText(
                context!!, context!!.getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * A null image string is stored as a null ibase64 value rather than left out.
     */
    private fun getUploadImageParams(stringBase64: String?, token: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["api_key"] = apiKey
        params["access_token"] = token
        params["ibase64"] = stringBase64

        return params
    }

    /****
     * Purchase Web
     */
    fun getWebPurchase(
        tag: String?,
        accessToken: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Uses a fixed host instead of apiDomain, so domain resolution does not affect it. The
        // request is a GET with an empty parameter map.
        val endpoint = String.format(
            "https://services.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s",
            apiKey,
            accessToken
        )

        Log.i(TAG, "endpoint - getWebPurchase")
        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * The transaction id is sent twice, as lastTransactionId in the query and as transaction_id in
     * the body. The timeout is 30 s on the first try and 60 s on the retry.
     */
    fun savePurchase(
        tag: String?,
        accessToken: String?,
        transactionId: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "https://services.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s&lastTransactionId=%3\$s",
            apiKey,
            accessToken,
            transactionId
        )

        Log.i(TAG, "endpoint - savePurchase")
        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint, getSavePurchaseParams(accessToken, transactionId),
            success, error
        )
        request.retryPolicy = DefaultRetryPolicy(
            30000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getSavePurchaseParams(accessToken: String?, transaction_id: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["api_key"] = apiKey
        params["transaction_id"] = transaction_id
        params["access_token"] = accessToken
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Posts an event record to a fixed log endpoint. It uses the SplayJsonRequest constructor that
     * also takes apiKey, and no tag is set.
     */
    fun sendDataToVTCServer(
        eventName: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?,
        isFirstLogin: Boolean
    ) {
        Log.i(TAG, "sendDataToVTCServer")
        val endpoint = "https://services.example/ads/v1/log"
        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getDataToVTCServerParams(endpoint, eventName, isFirstLogin),
            apiKey,
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.body
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Values have mixed types; wifi, for example, is whatever Utils.isWifiConnected returns.
     * orignalUrl holds the log endpoint itself, and httpReferrer and deepLink are sent as empty
     * strings. Only agency_id is added here, never local_agency_id. With isFirstLogin true, the
     * record carries no account fields.
     */
    private fun getDataToVTCServerParams(
        endpoint: String,
        eventName: String,
        isFirstLogin: Boolean
    ): Map<String, Any> {
        val params = HashMap<String, Any>()

        // Every preference read uses `!!`, so the call throws before anything is queued if init
        // has not run.
        params["clientIp"] = splayPreferenceHelper!!.clientIp
        params["platform"] = "android"

        params["wifi"] = Utils.isWifiConnected(context)
        params["operatorName"] = Utils.getOperatorName(context)
        params["carrier"] = Utils.getCarrier(context)
        params["orignalUrl"] = endpoint
        params["deviceType"] = Build.MODEL
        params["osVersion"] = Build.VERSION.RELEASE
        params["userAgent"] = System.getProperty("http.agent")
        params["httpReferrer"] = ""
        params["advertisingId"] = splayPreferenceHelper!!.googleAdvertising

        if (!isFirstLogin) {
            /* Set accountId and accountName after logged*/
            params["accountId"] = splayPreferenceHelper!!.userId
            params["accountName"] = splayPreferenceHelper!!.userName
        }

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        params["deepLink"] = ""
        params["eventName"] = eventName
        params["appflyersId"] = splayPreferenceHelper!!.appsFlyerId
        params["packageName"] = splayPreferenceHelper!!.packageName

        return params
    }

    /**
     * The service id is formatted into the query of a fixed host. These content requests have no
     * body, and since setShouldCache is not called, Volley's default caching applies.
     */
    fun requestConfigApp(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("https://services.example/spa/button/appinfo?serviceId=%1\$s", serviceId)

        Log.i(TAG, "requestConfigApp = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    /**
     * Same GET pattern as requestConfigApp, with the banner position fixed in the query string.
     */
    fun requestDataBanner(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format(
            "https://services.example/spa/content/banner?serviceId=%1\$s&position=-1",
            serviceId
        )

        Log.i("tester", "requestDatareviewTinTuc = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    fun requestDataTinTuc(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Asks for page 1 with 15 items per page, as the query states. Other pages cannot be
        // requested through this method.
        val endpoint = String.format(
            "https://services.example/spa/content/news?serviceId=%1\$s&contentType=-1&pageindex=1&pagesize=15",
            serviceId
        )

        Log.i("tester", "requestDataTinTuc = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )

        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    fun requestDataSukien(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format(
            "https://services.example/spa/content/news?serviceId=%1\$s&contentType=-1&pageindex=1&pagesize=15",
            serviceId
        )

        Log.i("tester", "requestDataTinTuc = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    fun requestDataBXHLucChien(
        type: Int,
        serverID: Int,
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint: String
        // Positional specifiers reorder the arguments. With type 1, serverID 5 and serviceId 100,
        // the query becomes serviceId=100&serverId=5&type=1.
        endpoint =
            String.format("https://services.example/spa/ranking/role?serviceId=%3\$s&serverId=%2\$s&type=%1\$s", type, serverID, serviceId)

        Log.i("tester", "requestDataTinTuc = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    fun requestDataBXHBangHoi(
        serverID: Int,
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint: String
        // With serverID 5 and serviceId 100, the positional specifiers produce
        // serviceId=100&serverId=5.
        endpoint = String.format("https://services.example/spa/ranking/group?serviceId=%2\$s&serverId=%1\$s", serverID, serviceId)

        Log.i("tester", "requestDataTinTuc = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    fun requestDataBXHServer(
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Lists servers for one service id on a fixed host, without a body or tag.
        val endpoint = String.format("https://services.example/spa/ranking/servers?serviceId=%1\$s", serviceId)

        Log.i("tester", "requestDataBXHServer = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    fun requestDetailTinTuc(id: Int, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Fetches one news item by its numeric id. The id is the only input.
        val endpoint = String.format("https://services.example/spa/content/newsdetail?id=%1\$s", id)

        Log.i("tester", "requestDataTinTuc = $endpoint")

        val request = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap<String, String>(),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }

    /**
     * The access token is sent in the body, not the query. No tag-free path exists here: the tag
     * is set so cancelRequests can reach it.
     */
    fun deleteUserByEmail(
        tag: String?,
        access_token: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/delete_by_email.aspx?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getDeleteUserByEmailParams(access_token),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Sends agency_id when non-empty, the token and device fields. No local agency id or
     * advertising id is included.
     */
    private fun getDeleteUserByEmailParams(access_token: String): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }
        params["access_token"] = access_token

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"

        return params
    }

    fun deleteUserByMobile(
        tag: String?,
        access_token: String,
        otp: String, lastDigits: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/delete_by_mobile.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint, getDeleteUserByMobileParams(
                access_token, otp, lastDigits
            ), success, error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Reuses the forgot_by_mobile step convention with step "2", the otp and the digits as
     * hidemobile. All three values are sent as given.
     */
    private fun getDeleteUserByMobileParams(
        access_token: String,
        otp: String, lastdigit: String
    ): Map<String, String> {
        val params = HashMap<String, String>()

        params["access_token"] = access_token
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastdigit

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }

        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId!!
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    fun deleteUser(
        tag: String?,
        access_token: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint = String.format("%1\$s/accountapiv4/server/delete.aspx?api_key=%2\$s", apiDomain, apiKey)

        val request = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            getDeleteUserParams(access_token),
            success,
            error
        )
        request.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.tag = tag
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Same body as getDeleteUserByEmailParams. Only the endpoint differs between the two calls.
     */
    private fun getDeleteUserParams(access_token: String): Map<String, String> {
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId!!
        }
        params["access_token"] = access_token

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"

        return params
    }

    /**
     * Cancels only requests whose tag equals the given one, so methods that never set a tag cannot
     * be cancelled here. Volley rejects a null tag with IllegalArgumentException, so pass the same
     * non-null tag that was set on the request.
     */
    fun cancelRequests(tag: Any?) {
        if (requestQueue != null) {
            requestQueue!!.cancelAll(tag)
        }
    }

    companion object {
        private val TAG = SplayNetworkHelper::class.java.simpleName
        /**
         * Held statically so that all instances use one Volley queue. It is set by init and
         * re-read by loginGoogle.
         */
        var requestQueue: RequestQueue? = null
            protected set
        const val maxAttempt = 10

        private var defaultInstance: SplayNetworkHelper? = null

        /**
         * JvmName renames the getter to instance() for Java callers, because the default JVM name
         * getInstance() would clash with the function declared below.
         */
        @get:JvmName("instance")
        val instance: SplayNetworkHelper?
            get() {
                // Created lazily with double-checked locking on the class object. The first access
                // creates an uninitialised helper, so init must still be called on it once.
                if (defaultInstance == null) {
                    synchronized(SplayNetworkHelper::class.java) {
                        if (defaultInstance == null) {
                            defaultInstance = SplayNetworkHelper()
                        }
                    }
                }

                return defaultInstance
            }

        /**
         * Kotlin-side alias that returns the same singleton as instance.
         */
        fun getInstance(): SplayNetworkHelper? = instance
    }
}
