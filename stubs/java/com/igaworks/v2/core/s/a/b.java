// Stand-in for the AdBrix SDK's request helpers (not served by Maven Central).
package com.igaworks.v2.core.s.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class b {

    /** True when a request can be sent: there is a context and a connected network. */
    public static boolean a(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The value as text for a JSON field, an empty string for null. */
    public static String b(Object value) {
        return value == null ? "" : value.toString();
    }
}
