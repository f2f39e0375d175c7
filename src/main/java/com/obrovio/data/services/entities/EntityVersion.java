/*
 * Filled from the schema file's JSON, with getColumns giving the names DatabaseManager turns into
 * TEXT columns. xmlDataSerialized and xmlRowState start null and are set before a send, as
 * SynchroManager.syncSend does.
 */
package com.obrovio.data.services.entities;

import java.util.ArrayList;

/**
 * An entity of an application's schema, with the rows and row states to send.
 */
public class EntityVersion {
	private String name;
	private ArrayList<String> columns;
	private DataSerialized xmlDataSerialized;
	private ArrayList<String> xmlRowState;

	public String getName() {
		return name;
	}

	public ArrayList<String> getColumns() {
		return columns;
	}

	public DataSerialized getXmlDataSerialized() {
		return xmlDataSerialized;
	}

	public void setXmlDataSerialized(DataSerialized xmlDataSerialized) {
		this.xmlDataSerialized = xmlDataSerialized;
	}

	public ArrayList<String> getXmlRowState() {
		return xmlRowState;
	}

	public void setXmlRowState(ArrayList<String> xmlRowState) {
		this.xmlRowState = xmlRowState;
	}
}
