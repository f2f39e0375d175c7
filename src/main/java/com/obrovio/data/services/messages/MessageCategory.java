/*
 * A message category's id and name, as stored in message_categories.
 */
package com.obrovio.data.services.messages;

public class MessageCategory {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
