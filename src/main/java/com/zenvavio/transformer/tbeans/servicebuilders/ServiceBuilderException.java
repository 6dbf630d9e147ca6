package com.zenvavio.transformer.tbeans.servicebuilders;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;

/**
 * Runtime exception to throw when request processing fails
 * and perhaps provide a better technical message than 
 * that presented by the Exception.
 */
public class ServiceBuilderException extends ForeseenRuntimeException {
	
	public ServiceBuilderException(String message) {
		super(message);
	}

	/**
	 * Only the cause's message is kept; the cause itself and its stack trace are dropped.
	 */
	public ServiceBuilderException(Throwable e) {
		super(e.getMessage());
	}

}
