package com.zenvavio.transformer.mom;

/**
 * Annotator that adds no information to exceptions.
 */
public class DefaultExceptionAnnotator implements ExceptionAnnotator {
	/**
	 * Deliberately empty: the exception is left exactly as it was thrown.
	 */
	@Override
	public void annotateException(MomNodeException e) {
	}
}
