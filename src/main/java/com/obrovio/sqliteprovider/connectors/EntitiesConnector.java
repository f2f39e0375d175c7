/*
 * Declares the only operation kind, INSERT, nested in an otherwise empty class.
 */
package com.obrovio.sqliteprovider.connectors;

public class EntitiesConnector {
	public enum ActionOperation {
		INSERT
	}
}
