/*
 * IllegalArgumentException subtype that carries only a message and no extra state.
 */
package com.zenvavio.transformer.mom;

public class UnrecognizedChildException extends IllegalArgumentException {

	public UnrecognizedChildException(String message) {
		super(message);
	}
}
