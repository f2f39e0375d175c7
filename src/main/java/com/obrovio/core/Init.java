/*
 * Sets up process-wide state before anything else runs: it stores the application context in
 * Global, where preferences, the database and string lookups read it, and on Android 8.0 and later
 * it creates the high-importance notification channel.
 */
package com.obrovio.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;

public class Init {
	public static void initialize(Context context) {
		// This must come before the channel is created, because LanguageManager.getText finds the
		// channel's name through Global._Context.
		Global._Context = context.getApplicationContext();

		// Foreground notifications of the alarm dispatch are posted on this channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("AlarmService", LanguageManager.getText("Alarm"), NotificationManager.IMPORTANCE_HIGH));
		}
	}
}
