// Stand-in for the AdBrix SDK's initializer (not served by Maven Central): it sends nothing and
// only records the context and app key that the stand-in core (com.igaworks.v2.core.b) hands on,
// and logs "initializeSdk <app key>" (tag AdBrix).
package com.igaworks.v2.core.application;

import android.app.Application;
import android.util.Log;

import com.igaworks.v2.core.b;

public class AbxActivityHelper {

    public static void initializeSdk(Application application, String appKey, String secretKey) {
        b.p().a(application);
        b.e0 = appKey;
        Log.i("AdBrix", "initializeSdk " + appKey);
    }
}
