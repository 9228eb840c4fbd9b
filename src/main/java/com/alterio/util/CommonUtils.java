/*
 * Static helpers: null-or-empty tests for strings, arrays and lists, the active network's type
 * name, and an MD5 hex of a string.
 */
package com.alterio.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.util.List;

public class CommonUtils {

	/**
	 * Only the length is tested, so " " counts as not empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(String[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(List<String> list) {
		return list == null || list.size() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmpty(List<String> list) {
		return !isEmpty(list);
	}

	/**
	 * The connection's type name ("WIFI", "MOBILE", ...), or "NONE" when offline.
	 */
	public static String getNetworkType(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected yet, gives "NONE".
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		return info.getTypeName();
	}

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0–255 with %02x gives two digits per byte, 32 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, a null str included, yields "" in place of a 32-digit hex string.
			return "";
		}
	}
}
