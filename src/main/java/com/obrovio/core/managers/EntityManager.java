package com.obrovio.core.managers;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;

import java.util.ArrayList;

public class EntityManager {
	/**
	 * The entities of all applications, read anew on each call.
	 */
	public static ArrayList<EntityVersion> getEntities() {
		ArrayList<EntityVersion> entities = new ArrayList<EntityVersion>();

		for (ApplicationVersion app : ApplicationManager.getApplicationsListFromDisk())
			entities.addAll(app.getSchemaVersion());

		return entities;
	}

	/**
	 * Null when the schema has no entity of that name.
	 */
	public static EntityVersion getEntity(String name, ArrayList<EntityVersion> schema) {
		for (EntityVersion entity : schema) {
			if (entity.getName().equals(name))
				return entity;
		}

		return null;
	}
}
