package com.zenvavio.transformer.mom;

/**
 * Allows an application to supply additional diagnostic information about MomNodeExceptions.
 */
public interface ExceptionAnnotator {
	/**
	 * Inserts or updates relevant information (diagnostic messages, etc.) inside <i>e</i>.
	 * 
	 * @param e
	 *            the Exception
	 */
	public void annotateException(MomNodeException e);
}
