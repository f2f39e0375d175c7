/*
 * Writes info, warning and error lines to the Android log under one shared tag.
 */
package com.obrovio.core.managers;

import android.util.Log;

public class AMPLogManager {
	private static final String TAG = "AMPlus";

	public static void info(String text) {
		Log.i(TAG, text);
	}

	public static void warn(String text) {
		Log.w(TAG, text);
	}

	public static void error(String text) {
		Log.e(TAG, text);
	}
}
