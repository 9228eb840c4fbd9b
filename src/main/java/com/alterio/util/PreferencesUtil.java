/*
 * Stores strings, longs and booleans in the private patch_config shared preferences, reached
 * through AutoUpdate.activity, which must be set before any call.
 */
package com.alterio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterio.autoupdate.AutoUpdate;

public class PreferencesUtil {
    private final static String CONFIG_NAME = "patch_config";

    public static void save(String key, String value) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, and its success flag is ignored.
        editor.commit();
    }

    public static String get(String key) {
        return getSP().getString(key, "");
    }

    private static SharedPreferences getSP() {
        return AutoUpdate.activity.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    public static void saveLong(String key, long value) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(String key) {
        return getSP().getLong(key, 0);
    }

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key) {
        // An unset key reads as true, while unset strings read as empty and unset longs as 0.
        return getSP().getBoolean(key, true);
    }
}
