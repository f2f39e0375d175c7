/*
 * Names the three message boxes, inbox, sent box and outbox, as a nested enum.
 */
package com.obrovio.sqliteprovider.connectors;

public class MessagingConnector {
	public enum BoxType {
		INBOX, SENTBOX, OUTBOX
	}
}
