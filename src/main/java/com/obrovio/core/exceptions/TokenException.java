package com.obrovio.core.exceptions;

/**
 * The web service refused the credentials, or none were sent.
 */
public class TokenException extends Exception {
	public TokenException(String message) {
		super(message);
	}
}
