/*
 * Unchecked IllegalStateException that carries the given variable name alongside its message,
 * readable through getVarName.
 */
package com.zenvavio.transformer.mom;

public class UnknownBoundVarException extends IllegalStateException {
	public UnknownBoundVarException(String message,
	                                String varName) {
		super(message);
		_varName = varName;
	}
	public String getVarName() { return _varName;}

	private final String _varName;
}
