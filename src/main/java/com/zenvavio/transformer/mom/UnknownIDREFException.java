/*
 * Structure exception of type UNKNOWN_ID whose message is the given id prefixed with "Unknown
 * IDREF: ".
 */
package com.zenvavio.transformer.mom;

public class UnknownIDREFException extends StructureException {
	public UnknownIDREFException(String id) {
		super(StructureExceptionType.UNKNOWN_ID, "Unknown IDREF: " + id);
	}
}
