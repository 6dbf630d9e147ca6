package com.zenvavio.transformer.mom;

/**
 * StructureException raised for a duplicate ID.
 */
public class DuplicateIDException extends StructureException {
	/**
	 * The path is only folded into the message; no separate field keeps it.
	 */
	public DuplicateIDException(String path) {
		super(StructureExceptionType.DUPLICATE_ID, "Duplicate ID: " + path);
	}
}
