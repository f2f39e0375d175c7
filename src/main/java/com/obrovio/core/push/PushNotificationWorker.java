/*
 * WorkManager calls doWork on a background thread. doWork sets up process state when it is
 * missing, builds a Command from the input data and hands it to onCommandReceived, which
 * subclasses may override. It always reports success, so a command that fails is not retried.
 */
package com.obrovio.core.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obrovio.core.Init;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.CommandManager;

/**
 * Runs the command a push delivers, from the input data "command" and "parameters".
 */
public class PushNotificationWorker extends Worker {
	public static final String COMMAND = "command";
	public static final String PARAMETERS = "parameters";

	public PushNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		// Null when nothing in this process has run Init yet.
		if (Global._Context == null)
			Init.initialize(getApplicationContext());

		// Missing keys give a null name or null parameters; CommandManager logs an unknown name as
		// a warning.
		onCommandReceived(getApplicationContext(), new CommandManager.Command(getInputData().getString(COMMAND), getInputData().getString(PARAMETERS)));

		return Result.success();
	}

	protected void onCommandReceived(Context context, CommandManager.Command command) {
		CommandManager.execute(context, command);
	}
}
