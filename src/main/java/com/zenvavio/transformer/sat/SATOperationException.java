package com.zenvavio.transformer.sat;

/**
 * A SATOperationException is thrown when a SATOperator has been unable to
 * perform a pure operation and has undone any changes so that any exception
 * handlers will be clear to 'systematically fail' without receiving any
 * partially performed results.
 *
 * SATExceptionHandlers are called when a SATOperationException is thrown from
 * the performance of the SATOperator either within a SATOperatorWithHandlers or
 * within certain SATOperators (without their SATExceptionHandlers participating
 * further in the process). It is up to the handler to resolve the failed
 * operation somehow (if possible). If there is no such handler, then the
 * SATOperatorWithHandlers will rethrow the exception which can be caught
 * externally.
 * @see SATException
 * @see SATExceptionHandler
 * @see SATOperator
 *
 */
public class SATOperationException extends SATException
	{
		public SATOperationException()
		{
			// This type marks the failure of a pure operation. SATOperatorWithHandlers sends it
			// only to the operation handler.
			super();
		}

		public SATOperationException(String msg)
		{
			super(msg);
		}

		public SATOperationException(String msg, Throwable cause)
		{
			// The cause is kept so handlers can inspect the original failure.
			super(msg, cause);
		}

	}
