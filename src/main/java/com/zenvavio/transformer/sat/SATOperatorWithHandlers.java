package com.zenvavio.transformer.sat;

/**
 * A SATOperatorWithHandlers associates a pair of SATExceptionHandlers (one for
 * SATOperationExceptions and one for SATResultsExceptions) with a SATOperator.
 * The SATExceptionHandlers are to handle SATExceptions that are thrown by the
 * SATOperator (or through the ResultHandler chain).
 * 
 * Since the SATOperatorWithHandlers is a master of its SATOperator at this
 * level, there is now the possibility of the SATOperator being rolled back if
 * the SATOperation is involved in a transactional context. Clearly this does
 * not apply to a SATOperationException which can only be thrown when no
 * operation has been performed.
 * </p>
 * <p>
 * For multiple handlers, an approach might be to have a wrapping
 * SATOperationExceptionHandler (or SATResultExceptionHandler) that have a list
 * of handlers that will be called in order (or some other behaviour). Of course
 * the handler might itself wrap a SATOperator for further handling, which can
 * then be set up to handle specific type of exceptions and so on.</p>
 * 
 * @see SATOperator
 * @see SATException
 * @see SATExceptionHandler
 **/
public class SATOperatorWithHandlers
	{
		private SATOperator _operator;
		private SATExceptionHandler _operationExceptionHandler;
		private SATExceptionHandler _resultExceptionHandler;

		/**
		 * Constructor
		 * 
		 * @param operator The satOperator to be associated with this
		 *            SATOperatorWithHandlers
		 */
		public SATOperatorWithHandlers(SATOperator operator)
			{
				// A null operator is accepted here and fails only when processWithHandlers is
				// called.
				_operator = operator;
			}

		/**
		 * Returns the original operator
		 */
		public SATOperator getOriginalOperator()
			{
				return _operator;
			}

		/**
		 * Designates the handler to be called when a SATOperationException is
		 * thrown. NB there can only be one Handler
		 * 
		 * @param handler SATExceptionHandler to be called
		 */
		public final void setOperationExceptionHandler(
			SATExceptionHandler handler)
			{
				_operationExceptionHandler = handler;
			}

		/**
		 * Gets the exception handler designated for the SATOperationExceptions
		 * 
		 * @return the handler called for SATOperationExceptions
		 */
		public SATExceptionHandler getOperationExceptionHandler()
			{
				return _operationExceptionHandler;
			}

		/**
		 * Designates the handler to be called when a SATResultsException is
		 * thrown. NB there can only be one Handler
		 * 
		 * @param handler SATExceptionHandler to be called
		 */
		public final void setResultExceptionHandler(SATExceptionHandler handler)
			{
				_resultExceptionHandler = handler;
			}

		/**
		 * Gets the exception handler designated for the SATResultsExceptions
		 * 
		 * @return the handler called for SATResultsExceptions
		 */
		public SATExceptionHandler getResultExceptionHandler()
			{
				return _resultExceptionHandler;
			}

		/**
		 * Run the operation on the designated SATOperator. It is up to the
		 * SATOperator to generate Exceptions as appropriate, SATRecord
		 * operations, SatRecords to free etc. The SATOperatorWithHandlers simply
		 * providing a client with an excpetion handling context
		 * 
		 * @param record SATRecord to be operated on
		 * @throws SATException thrown to the client when no SATExceptionHandler
		 *             is set for the exception raised
		 */
		public final void processWithHandlers(SATRecord record)
				throws SATException
			{
				try
					{
						// Only SAT exceptions are caught. Runtime exceptions from the operator
						// pass through without handlers and without state being set.
						_operator.process(record);
					}
				catch (SATOperationException e)
					{
						// The state is attached before the handler or rethrow, so either path can
						// read the record's position.
						e.setSATSourceState(record.getSourceState());
						if (_operationExceptionHandler == null)
							{
								throw e;
							}
						// Once a handler is set, the exception is swallowed after handling and the
						// caller goes on to the next record.
						_operationExceptionHandler.handleException(e);
					}
				catch (SATResultException e)
					{
						// Result exceptions go to their own handler, because part of the work may
						// already have been done downstream.
						e.setSATSourceState(record.getSourceState());
						if (_resultExceptionHandler == null)
							{
								throw e;
							}
						_resultExceptionHandler.handleException(e);
					}
			}
	}
