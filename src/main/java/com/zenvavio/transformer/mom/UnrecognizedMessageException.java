package com.zenvavio.transformer.mom;

/**
 * Recognition issues have arisen when an message is received and there is not
 * associated message definition available to process it.
 */
public class UnrecognizedMessageException extends Exception {

	/**
	 * The unrecognized id stays null unless the two-string constructor is used.
	 */
	public UnrecognizedMessageException(String message) {
		super(message);
	}
	
	public UnrecognizedMessageException(String message, String unrecognizedId) {
		super(message);
		this._unrecognizedId = unrecognizedId;
	}

	public UnrecognizedMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
     * In some cases, an id could not be resolved and this API can return
     * that id here.
     * 
	 */
	public String getUnrecognizedId() { return _unrecognizedId; }

	private String _unrecognizedId;
}
