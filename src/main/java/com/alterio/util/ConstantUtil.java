/*
 * Loads two properties files from the app's assets and serves typed lookups from them, choosing
 * the files by the manifest meta-data value stored under platform_code. init must run first; until
 * it does, every lookup yields null. Keys are searched in the settingInfo file before the common
 * file. Each value found is re-decoded from Latin-1 to UTF-8.
 */
package com.alterio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class ConstantUtil {
    private static String platform_code = "platform_code";
    private static Bundle metaInfo;
    private static Properties props;
    private static Properties commonProps;

    public static void init(Context context) {
        try {
            metaInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            props = new Properties();
            commonProps = new Properties();
            // With meta-data platform_code set to abc, the files read are
            // abc_settingInfo.properties and abc_common.properties.
            try (InputStream in = context.getAssets().open(metaInfo.getString(platform_code) + "_settingInfo.properties")) {
                props.load(in);
            }
            try (InputStream in = context.getAssets().open(metaInfo.getString(platform_code) + "_common.properties")) {
                commonProps.load(in);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Unity", "androidManifest.xml读取失败");
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.e("Unity", metaInfo.getString(platform_code) + "的properties文件未找到");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Unity", metaInfo.getString(platform_code) + "的properties文件读取失败");
            e.printStackTrace();
        }

    }

    public static String getStringValue(String key) {
        return getValue(key);
    }

    public static String getStringValue(String key, String... args) {
        return getValue(key, args);
    }

    /**
     * When the key is absent, getValue returns null and parseInt throws NumberFormatException; the
     * float and double variants throw NullPointerException instead.
     */
    public static int getIntValue(String key) {
        return Integer.parseInt(getValue(key));
    }

    public static int getIntValue(String key, String... args) {
        return Integer.parseInt(getValue(key, args));
    }

    public static float getFloatValue(String key) {
        return Float.parseFloat(getValue(key));
    }

    public static float getFloatValue(String key, String... args) {
        return Float.parseFloat(getValue(key, args));
    }

    public static double getDoubleValue(String key) {
        return Double.parseDouble(getValue(key));
    }

    public static double getDoubleValue(String key, String... args) {
        return Double.parseDouble(getValue(key, args));
    }

    private static String getValue(String key) {
        if (props == null || commonProps == null || key == null) {
            return null;
        }

        String value = null;
        // settingInfo entries win, so a key present in both files takes its value from props.
        if (props.containsKey(key)) {
            value = props.getProperty(key);
            try {
                // Properties.load reads bytes as ISO-8859-1, so turning the value back into those
                // bytes and decoding them as UTF-8 restores UTF-8 text. A two-byte UTF-8 character
                // arrives as two chars and leaves as one.
                value = new String(value.getBytes("ISO8859_1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Unity", "key->" + key + "----val->" + value + "转码失败");
                e.printStackTrace();
            }
        } else if (commonProps.containsKey(key)) {
            value = commonProps.getProperty(key);
            try {
                value = new String(value.getBytes("ISO8859_1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Unity", "key->" + key + "----val->" + value + "转码失败");
                e.printStackTrace();
            }
        } else {
            Log.e("Unity", "不含有key->" + key);
        }
        return value;
    }

    private static String getValue(String key, String... args) {
        // A missing key gives a null format, which String.format rejects with
        // NullPointerException.
        String format = getValue(key);
        return String.format(format, (Object[]) args);
    }
}
