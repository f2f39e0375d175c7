/*
 * Wraps the Entity whose rows an EntityVersion sends.
 */
package com.obrovio.data.services.entities;

public class DataSerialized {
	private Entity entity;

	public DataSerialized(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}
}
