package com.zenvavio.transformer.mom;

/**
 * Dynamic (i.e. unchecked) exception.
 * ReadOnlyException is an IllegalStateException thrown when an attempt
 * is made to update a read-only Mom.
 */
public class ReadOnlyException extends IllegalStateException {
	/**
	 * Unchecked, so callers need not declare it.
	 */
	public ReadOnlyException() { super ( "Attempt to update read-only Mom" ); }
}
