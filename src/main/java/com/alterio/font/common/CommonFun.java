/*
 * Static helpers: decoding bytes into a String with a named charset, and spotting the control
 * characters that are not drawn.
 */
package com.alterio.font.common;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class CommonFun {
    /**
     * Returns null for null bytes but an empty string when the charset name is unsupported, so
     * callers can tell the two cases apart.
     */
    public static String getString(byte[] bytes, String charsetName) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            Log.d("Unity", "获取字符串失败." + e.getMessage());
            return "";
        }
    }

    public static boolean isUnDrawChar(char c) {
        switch (c) {
            case '\b':
            case '\t':
            case '\n':
            case '\f':
            case '\r':
                return true;
            default:
                return false;
        }
    }
}
