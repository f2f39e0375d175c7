/*
 * Stored whole as JSON by DatabaseManager and sent as JSON to the web service; id stays 0 until it
 * is set, as ServiceManager.sendMessage does.
 */
package com.obrovio.data.services.messages;

/**
 * A message of the web service. The date is in dd/MM/yyyy HH:mm:ss.
 */
public class Message {
	private long id;
	private String sender;
	private String destination;
	private String subject;
	private String body;
	private String date;
	private String category;
	private boolean downloaded;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDestination() {
		return destination;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}
