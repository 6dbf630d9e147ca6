package com.zenvavio.transformer.sat;

/**
 * <p>
 * Exception handling in the Streaming API is delegated to handlers. The
 * behavior is as follows: </p>
 * 
 * <p>
 * SATOperationExceptionHandlers are called when a (pure) {@link SATOperationException} is thrown from
 * the performance of the SATOperator. This is handled differently to a {@link SATResultException} which 
 * implies further operations have been run down the line. 
 * If a SATSource has an associated SATExceptionHandler, then the 
 * handler will be called when a SATException is thrown from the linked SATOperator.
 * It is up to the handler to resolve a failed operation somehow (if possible). 
 * If there is no such handler, then the exception is rethrown and can be caught externally. 
 * The definition of an OperationExceptionHandler is that it describes the behaviour
 * of the SATSource in the face of a SATException raised by its client SATOperator.
 * </p>
 * <p>
 * Likewise, a ResultExceptionHandler is called when a {@link SATResultException} is thrown from
 * the SATOperator. This is perhaps harder to deal with because symbolises potentially an operation being
 * done twice. A resultsExceptionHandler therefore may have to consider what operation has been performed in
 * order to know how to rectify it.
 * </p>
 * @see SATOperator
 * @see SATSource
 * @see SATException
 **/
public interface SATExceptionHandler
	{
       /**
		*  This method should handle the situation gracefully. 
		*
		* @param satException the SATException that occurred. It includes
		* the state information on this SATException instance.
		*/
		public void handleException (SATException satException);
	}
