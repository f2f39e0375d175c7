package com.obrovio.data.services.applications;

import com.obrovio.data.services.entities.EntityVersion;

import java.util.ArrayList;

/**
 * An application of the schema file: its id and the entities of its schema.
 */
public class ApplicationVersion {
	private Id idApplication;
	private ArrayList<EntityVersion> schemaVersion;

	public Id getIdApplication() {
		return idApplication;
	}

	public ArrayList<EntityVersion> getSchemaVersion() {
		return schemaVersion;
	}

	public static class Id {
		private long value;

		public long getLong() {
			return value;
		}

		public String getString() {
			return String.valueOf(value);
		}
	}
}
