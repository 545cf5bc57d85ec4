/*
 * Logs SDK exceptions at debug level and messages at error level, all under the Melrerel tag.
 */
package com.melrerel.utils;

import android.util.Log;

public class Utils {
	public static final String TAG = "Melrerel";

	private Utils() {
	}

	public static void DebugException(Exception e) {
		Log.d(TAG, "Exception : " + e, e);
	}

	public static void Error(String message) {
		Log.e(TAG, message);
	}
}
