package com.zenvavio.transformer.caller;

import com.zenvavio.interfaces.ForeseenFailure;

/**
 * A Foreseen runtime exception. One thing that confuses developers is
 * checked vs unchecked exceptions. They don't immediately lead to a
 * differentiation between exceptions in which you can do something about.
 * Checked exceptions must be caught or declared at compile time <br>
 * For these reasons, we will introduce the concept of Foreseen exceptions.<br>
 * These do not concern themselves with whether they're unchecked exceptions or
 * not, more what you can do about them<br>
 * 
 * @see com.zenvavio.interfaces.ForeseenFailure
 */
public class ForeseenRuntimeException extends RuntimeException implements ForeseenFailure {

	/**
	 * Only a message constructor exists, so no cause can be attached.
	 */
	public ForeseenRuntimeException(String message) {
		super(message);
	}

	@Override
	public String getErrorMessage() {
		// getErrorMessage is the same as getMessage and may be null when constructed with a null
		// message.
		return getMessage();
	}

}
