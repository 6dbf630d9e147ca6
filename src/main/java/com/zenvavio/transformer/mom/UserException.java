/*
 * ActionException subtype that adds nothing beyond passing its message to the superclass.
 */
package com.zenvavio.transformer.mom;

public class UserException extends ActionException {

	public UserException(String message) {
		super(message);
	}
}
