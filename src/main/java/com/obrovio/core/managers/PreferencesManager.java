/*
 * Reads and writes string and long values in the app's default SharedPreferences, so every caller
 * using any context of the app shares one store.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {
	public static String getStringPreference(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static long getLongPreference(Context context, String key, long defaultValue) {
		// Throws ClassCastException when the key holds a value of another type.
		return getPreferences(context).getLong(key, defaultValue);
	}

	public static void putStringPreference(Context context, String key, String value) {
		// apply updates the in-memory value at once, so the next read sees it, and writes it to
		// disk in the background.
		getPreferences(context).edit().putString(key, value).apply();
	}

	public static void putLongPreference(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).apply();
	}

	public static void removePreference(Context context, String key) {
		getPreferences(context).edit().remove(key).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
