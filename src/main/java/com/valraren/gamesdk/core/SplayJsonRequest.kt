package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.Cache
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

/**
 * Volley request that is sent with form params or as a JSON body with an apiKey header, and whose
 * response is parsed as a JSONObject.
 */
class SplayJsonRequest : Request<JSONObject> {
    private var listener: Response.Listener<JSONObject>? = null
    private var params: Map<String, String?>? = null

    private var paramsVTC: Map<String, Any?>? = null
    private var mApiKey: String? = null
    private var isUseSendDataToVTCServer: Boolean = false

    /**
     * Make a request whose params are sent as form parameters and return a parsed object from JSON.
     *
     * @param url     URL of the request to make
     * @param params  Map of request params
     */
    constructor(
        requestMethod: Int, url: String?, params: Map<String, String?>,
        responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?
    ) : super(requestMethod, url, errorListener) {
        isUseSendDataToVTCServer = false
        this.params = params
        this.listener = responseListener
        // Only GETs are cached: a cached answer is found by url, and a POST's params are not in it.
        setShouldCache(requestMethod == Request.Method.GET)
        // 10 s timeout and one retry; with multiplier 1 the retry waits 10000 + 10000 * 1 = 20 s.
        setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
    }

    /**
     * Make a request whose params are sent as a JSON body together with the apiKey header.
     */
    constructor(
        requestMethod: Int, url: String?, params: Map<String, Any?>?, apiKey: String?,
        responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?
    ) : super(requestMethod, url, errorListener) {
        this.isUseSendDataToVTCServer = true
        this.paramsVTC = params
        this.listener = responseListener
        this.mApiKey = apiKey
        setShouldCache(requestMethod == Request.Method.GET)
        setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        try {
            var cacheEntry = HttpHeaderParser.parseCacheHeaders(response)
            // Without cache headers a blank entry is made, so every cached (GET) response is
            // cached the same way.
            if (cacheEntry == null) {
                cacheEntry = Cache.Entry()
            }
            // The server's cache headers are overridden: for 1 s after the response the entry is
            // fresh, then it is still served but refreshed in the background until 24 h pass.
            val cacheHitButRefreshed: Long = 1000L // after 1 second cache will be hit, but also refreshed on background
            val cacheExpired: Long = (24 * 60 * 60 * 1000).toLong() // in 24 hours this cache entry expires completely
            val now = System.currentTimeMillis()
            cacheEntry.data = response.data
            cacheEntry.softTtl = now + cacheHitButRefreshed
            cacheEntry.ttl = now + cacheExpired
            val dateHeader = response.headers?.get("Date")
            if (dateHeader != null) {
                cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(dateHeader)
            }
            val lastModifiedHeader = response.headers?.get("Last-Modified")
            if (lastModifiedHeader != null) {
                cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(lastModifiedHeader)
            }
            cacheEntry.responseHeaders = response.headers
            // Always decoded as UTF-8, whatever charset the response declares.
            val jsonString = String(response.data, Charsets.UTF_8)
            return Response.success(
                JSONObject(jsonString),
                cacheEntry
            )
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (e: JSONException) {
            return Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        listener?.onResponse(response)
    }

    @Throws(AuthFailureError::class)
    override fun getParams(): MutableMap<String, String>? {
        // Entries with a null value are left out, as in the JSON body below.
        return params?.filterValues { it != null }?.mapValues { it.value!! }?.toMutableMap()
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String>? {
        val headers = HashMap<String, String>()
        headers.put("User-agent", "SplaySDK")
        if (isUseSendDataToVTCServer) {
            headers.put("Content-Type", "application/json")
            // Throws NullPointerException when building headers if the apiKey constructor was
            // given a null key.
            headers.put("apiKey", mApiKey!!)
        }
        return headers
    }

    @Throws(AuthFailureError::class)
    override fun getBody(): ByteArray? {
        // The JSON body is used only in apiKey mode with a non-empty map; otherwise this falls
        // back to Volley's form-encoded body built from getParams().
        if (isUseSendDataToVTCServer && paramsVTC != null && paramsVTC!!.isNotEmpty())
            return encodeParameters(paramsVTC, paramsEncoding)
        else try {
            Log.i(TAG, "super.getBody() = ${super.getBody()?.decodeToString()}")
            return super.getBody()
        } catch (authFailureError: AuthFailureError) {
            Log.e(TAG, "AuthFailureError " + authFailureError.message)
        }
        // An empty body is sent when super.getBody() throws AuthFailureError.
        return byteArrayOf()
    }

    private fun encodeParameters(
        params: Map<String, Any?>?,
        paramsEncoding: String?
    ): ByteArray? {
        val jsonBody = JSONObject()
        try {
            for ((key, value) in params!!) {
                Log.d(TAG, "entry.getKey() = " + key)
                Log.d(TAG, "entry.getValue() = " + value)
                // Entries with a null key or value are left out of the JSON body.
                if (key != null && value != null)
                    jsonBody.put(key, value)
            }
            Log.i(TAG, "jsonBody = $jsonBody")
            return jsonBody.toString().toByteArray(Charset.forName(paramsEncoding))
        } catch (uee: UnsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException " + uee.message)
        } catch (je: JSONException) {
            Log.e(TAG, "JSONException " + je.message)
        }
        // An empty body is sent if JSON building fails, for example when a value is a NaN or
        // infinite number.
        return byteArrayOf()
    }

    companion object {
        private val TAG = SplayJsonRequest::class.java.simpleName
    }

}
