package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.logesta.R;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The applications of the schema file that ships with the app (res/raw/applications.json).
 */
public class ApplicationManager {
	public static List<ApplicationVersion> getApplicationsListFromDisk() {
		try (Scanner scanner = new Scanner(Global._Context.getResources().openRawResource(R.raw.applications), "UTF-8")) {
			return Arrays.asList((ApplicationVersion[]) JsonHelper.fromJson(scanner.useDelimiter("\\A").next(), ApplicationVersion[].class));
		}
	}

	/**
	 * Null when no application has that id.
	 */
	public static ApplicationVersion loadAppFromDisk(String id) {
		for (ApplicationVersion app : getApplicationsListFromDisk()) {
			if (app.getIdApplication().getString().equals(id))
				return app;
		}

		return null;
	}
}
