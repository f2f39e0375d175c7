/*
 * Maps a command's name to an action: Synchronize starts sending entity rows and DownloadMessages
 * fetches the latest messages. Unknown names are logged as warnings, and any exception is logged
 * and not rethrown.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.Global;

/**
 * Runs the commands that reach the app by push.
 */
public class CommandManager {

	public static void execute(Context context, Command command) {
		try {
			// String.valueOf turns a null name into "null", which reaches the default case instead
			// of making the switch throw.
			switch (String.valueOf(command.getName())) {
				case "Synchronize":
					SynchroManager.start(context, false);
					break;
				case "DownloadMessages":
					MessagingManager.downloadAndInsertLastMessages();
					break;
				default:
					AMPLogManager.warn("Comando desconocido: " + command.getName());
					break;
			}
		} catch (Exception e) {
			AMPLogManager.error(Global.getStackTraceLog("Comando " + command.getName(), e));
		}
	}

	public static class Command {
		private final String name;
		private final String parameters;

		public Command(String name, String parameters) {
			this.name = name;
			this.parameters = parameters;
		}

		public String getName() {
			return name;
		}

		public String getParameters() {
			return parameters;
		}
	}
}
