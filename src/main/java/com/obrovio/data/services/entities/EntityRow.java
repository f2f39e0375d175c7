package com.obrovio.data.services.entities;

import java.util.LinkedHashMap;

/**
 * One row of an entity: column name to value.
 */
public class EntityRow {
	private String entity;
	private LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

	public EntityRow(String entity) {
		this.entity = entity;
	}

	public void addColumn(String name, String value) {
		columns.put(name, value);
	}

	public LinkedHashMap<String, String> getColumns() {
		return columns;
	}
}
