/*
 * Unchecked exception for write failures on message content, which also serves as a
 * ForeseenFailure.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.interfaces.ForeseenFailure;

/**
 * Represents an exception when writing to a {@link WritableMessageContent}
 * object.
 * @see WritableMessageContent
 */
public class WriteMessageContentException extends RuntimeException implements ForeseenFailure {


	public WriteMessageContentException(final String message) {
		super(message);
	}

	public WriteMessageContentException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public WriteMessageContentException(final Throwable cause) {
		super(cause);
	}


	@Override
	public String getErrorMessage() {
		// Prefers the cause's message, e.g. the text of an IOException wrapped by the cause-only
		// constructor; the result is null when that cause has no message.
		return (getCause() != null) ? getCause().getMessage() : getMessage();
	}
}
