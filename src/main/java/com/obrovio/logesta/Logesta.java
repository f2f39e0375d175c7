/*
 * Recognizes the one custom command, SendPanicAlarm, and starts DispatchPanicAlarmService as a
 * foreground service, passing the command's parameters on as the entity name.
 */
package com.obrovio.logesta;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.obrovio.core.managers.CommandManager;
import com.obrovio.logesta.plugins.panic.DispatchPanicAlarmService;

/**
 * This app's own push commands.
 */
public class Logesta {
	public static final String SEND_PANIC_ALARM = "SendPanicAlarm";

	public static boolean isCustomCommand(CommandManager.Command command) {
		// The constant comes first, so a null command name answers false.
		return SEND_PANIC_ALARM.equals(command.getName());
	}

	/**
	 * SendPanicAlarm: dispatches the rows of the entity named in the parameters.
	 */
	public static void dispatchCommand(Context context, CommandManager.Command command) {
		Intent service = new Intent(context, DispatchPanicAlarmService.class);
		service.putExtra(DispatchPanicAlarmService.EXTRA_PANIC_ALARM_ENTITY_NAME, command.getParameters());

		// On Android 8.0 and later this starts the service in the foreground, and the service must
		// then call startForeground soon.
		ContextCompat.startForegroundService(context, service);
	}
}
