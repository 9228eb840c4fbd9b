// Stand-in for the AdBrix SDK's request description (not served by Maven Central).
package com.igaworks.v2.core.p.b;

import android.content.Context;

import org.json.JSONObject;

public class d {

    public static final int GET = 0;
    public static final int POST = 1;

    final int method;
    final String url;
    final JSONObject body;
    final int readTimeout;

    /**
     * @param context not used by the stand-in.
     * @param method GET (0) or POST (1, the body is sent as JSON).
     * @param readTimeout read timeout in milliseconds.
     * @param flag passed by the callers (always false); the stand-in does not use it.
     */
    public d(Context context, int method, String url, JSONObject body, int readTimeout, boolean flag) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.readTimeout = readTimeout;
    }
}
