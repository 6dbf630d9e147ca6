/*
 * Checked exception for JSON parse failures, carrying a message, a cause or both.
 */
package com.ellaria.translator.json;

public class JSONParseException extends Exception {

	public JSONParseException() {
		super();
	}

	public JSONParseException(String message) {
		super(message);
	}

	public JSONParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public JSONParseException(Throwable cause) {
		super(cause);
	}
}
