package com.zenvavio.transformer.sat;

/**
 * A SATResultException is thrown when a SATOperator has been unable to deliver
 * the result of its operation to the specified result handler. This could be
 * because:
 * </p>
 * 
 * <p>
 * The result handler threw a SATException that a <b>resultExceptionHandler</b>
 * cannot deal with. In which case, it is possible that the {@link SATRecord} being
 * processed has been subject to an extremely complicated pipe operation, then
 * inextricably split and sent to multiple result handlers.
 * </p>
 * 
 * <p>
 * The main point here is that unlike a SATOperationException, something subtler
 * has gone on as part of this overall operation. It needs to be reviewed. As
 * this lies outside the boundaries of the transactional ACID guarantees,
 * manual intervention may well be required to resolve issues.
 * </p>
 * @see SATException
 * @see SATExceptionHandler
 * @see SATOperator
 * @see SATSource
 * @see SATFlavor
 */
public class SATResultException extends SATException
	{
		public SATResultException()
			{
				super();
			}

		public SATResultException(String msg)
			{
				// SATFileWriter also throws this type for output and setup failures, not only for
				// delivery failures.
				super(msg);
			}

		public SATResultException(String msg, Throwable cause)
			{
				// Any failure in delivering a result becomes this type. SATOperatorWithHandlers
				// routes it to the result handler, not the operation handler.
				super(msg, cause);
			}

	}
