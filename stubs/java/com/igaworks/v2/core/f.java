// Stand-in for the AdBrix SDK's preference store (not served by Maven Central): flags kept in
// SharedPreferences.
package com.igaworks.v2.core;

import android.content.Context;
import android.content.SharedPreferences;

public class f {

    private SharedPreferences preferences;

    /**
     * @param name preference file name, or null for the SDK's default file.
     */
    public static f a(Context context, String name) {
        f store = new f();
        store.preferences = context.getSharedPreferences(name == null ? "adbrix_rm" : name, Context.MODE_PRIVATE);
        return store;
    }

    public void a(String key, Long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
