// Stand-in for the AdBrix SDK's internal core (not served by Maven Central): the members that
// com/igaworks/v2/core/p/b/a.java uses (background runner, context, advertising id, app key and
// the deferred deeplink result).
package com.igaworks.v2.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b {

    /** App key; set by AbxActivityHelper.initializeSdk. */
    public static String e0;

    private static final b instance = new b();

    /** Advertising id source. */
    public final AdvertisingId h = new AdvertisingId();

    /** Last deferred deeplink response. */
    public String r;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;

    public static b p() {
        return instance;
    }

    public void a(Context context) {
        this.context = context.getApplicationContext();
    }

    public void a(Runnable task) {
        executor.execute(task);
    }

    public Context k() {
        return context;
    }

    /** Receives the deferred deeplink response, or the text "null" when the request failed. */
    public void c(String deeplink) {
        Log.i("Adbrix_QA", "Deferred deeplink: " + deeplink);
    }

    public class AdvertisingId {
        /** The device's advertising id, or null when Play services cannot give one. Call it off the main thread. */
        public String a() {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
