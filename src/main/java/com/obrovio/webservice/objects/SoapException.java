package com.obrovio.webservice.objects;

/**
 * A fault answered by the web service, or a failed call to it.
 */
public class SoapException extends Exception {
	public SoapException(String message) {
		super(message);
	}
}
