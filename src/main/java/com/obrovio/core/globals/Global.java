/*
 * Holds static state shared by the whole process (the application context, the current application
 * and the credentials) and creates one shared DatabaseManager lazily on first request.
 */
package com.obrovio.core.globals;

import android.content.Context;
import android.util.Log;

import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.users.UserContract;

public class Global {
	public static Context _Context;
	public static ApplicationVersion _App;
	/**
	 * Sent with every web-service call, as compoundUser:password.
	 */
	public static String _Credentials;

	private static DatabaseManager databaseManager;

	public static DatabaseManager getDatabaseManager() {
		// Uses Global._Context, so Init.initialize must have run first.
		return getDatabaseManager(_Context);
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; the context passed on
	 * any later call is ignored.
	 */
	public static synchronized DatabaseManager getDatabaseManager(Context context) {
		if (databaseManager == null)
			databaseManager = new DatabaseManager(context.getApplicationContext());

		return databaseManager;
	}

	public static String getStackTraceLog(String text, Exception e) {
		return text + ": " + Log.getStackTraceString(e);
	}

	public static UserContract getCurrentUser() {
		// Null when no user row matches the login stored in preferences.
		return getDatabaseManager().getUser(SystemVariables.getLogin());
	}
}
