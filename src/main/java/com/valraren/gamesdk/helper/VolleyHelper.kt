package com.valraren.gamesdk.helper

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the one Volley queue that every SDK request goes through.
 */
object VolleyHelper {
    /**
     * Null until getInstance has run with a context.
     */
    var requestQueue: RequestQueue? = null
        private set

    @Synchronized
    fun getInstance(context: Context?): VolleyHelper {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context!!.applicationContext)
        }
        return this
    }
}
