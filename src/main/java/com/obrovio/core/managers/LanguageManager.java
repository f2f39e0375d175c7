package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;

import java.util.Locale;

public class LanguageManager {
	/**
	 * The string resource named key.
	 */
	public static String getText(String key) {
		return Global._Context.getString(Global._Context.getResources().getIdentifier(key, "string", Global._Context.getPackageName()));
	}

	/**
	 * The language the web service is asked for: the device's.
	 */
	public static String getId() {
		return Locale.getDefault().getLanguage();
	}
}
