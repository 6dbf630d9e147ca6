/*
 * An unchecked exception that holds a message and no cause.
 */
package com.zenvavio.transformer.configfiles;

public class MissingContainerException extends RuntimeException{

	public MissingContainerException(String message) {
		super(message);
	}
}
