/*
 * A named entity with its rows; rows stays null until setRows is called.
 */
package com.obrovio.data.services.entities;

import java.util.ArrayList;

public class Entity {
	private String name;
	private ArrayList<EntityRow> rows;

	public Entity(String name) {
		this.name = name;
	}

	public ArrayList<EntityRow> getRows() {
		return rows;
	}

	public void setRows(ArrayList<EntityRow> rows) {
		this.rows = rows;
	}
}
