package com.zenvavio.transformer.sat;

/**
 * A SATException is the root class for SAT specific exceptions. Normally a
 * sub-class will be thrown, occasionally SATOperators may just be able to throw a
 * SATException, in which case, the whole operation failed for some reason.
 * This class mainly exists to give a type to all SAT exceptions, some of which
 * have special handling requirements (see sub-classes).
 * </p>
 * <p>
 * All SATExceptions have a SATSourceState instance associated with them -
 * which can be obtained by simply calling the inherited
 * getSATSourceState() method. The SATOperatorWithHandlers sets the state and
 * it can be queried by the exception handler
 */
public abstract class SATException
		extends
			Exception
	{
		/**
		 * The state is not set at construction; SATOperatorWithHandlers fills it in when it
		 * catches the exception, so it may be null.
		 */
		private SATSourceState _state;

		protected SATException()
			{
				super();
			}

		protected SATException(String s)
			{
				super(s);
			}

		protected SATException(String s, Throwable e)
			{
				super(s, e);
			}

		public SATSourceState getSATSourceState()
			{
				return _state;
			}

		/**
		 * The state is mutable, so rethrowing through several wrappers keeps the last state that
		 * was set.
		 */
		public void setSATSourceState(SATSourceState state)
			{
				_state = state;
			}

	}
