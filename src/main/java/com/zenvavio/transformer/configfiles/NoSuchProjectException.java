/*
 * Reports a missing project as an IllegalArgumentException whose detail message also serves as its
 * ForeseenFailure error message.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.ForeseenFailure;

/**
 * An IllegalArgumentException which implements {@link ForeseenFailure}.
 *
 */
public class NoSuchProjectException extends IllegalArgumentException implements
ForeseenFailure {

	public NoSuchProjectException(String s) {
		super(s);
	}

	@Override
	public String getErrorMessage() {
		return getMessage();
	}

}
