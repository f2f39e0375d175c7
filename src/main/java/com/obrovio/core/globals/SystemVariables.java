package com.obrovio.core.globals;

import com.obrovio.core.managers.PreferencesManager;

/**
 * Values kept in the default preferences: the signed-in login and the web service's URL.
 */
public class SystemVariables {
	public static final String LOGIN = "login";
	public static final String SERVER_URL = "serverUrl";

	public static String getLogin() {
		return PreferencesManager.getStringPreference(Global._Context, LOGIN, null);
	}

	public static String getServerUrl() {
		return PreferencesManager.getStringPreference(Global._Context, SERVER_URL, null);
	}
}
