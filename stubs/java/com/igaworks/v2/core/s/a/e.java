// Stand-in for the AdBrix SDK's logger (not served by Maven Central): writes to logcat.
package com.igaworks.v2.core.s.a;

import android.content.Context;
import android.util.Log;

public class e {

    /**
     * @param level an android.util.Log priority (2 verbose ... 6 error).
     * @param enabled nothing is written when false.
     */
    public static void a(Context context, String tag, String message, int level, boolean enabled) {
        if (enabled) {
            Log.println(level, tag, message);
        }
    }
}
