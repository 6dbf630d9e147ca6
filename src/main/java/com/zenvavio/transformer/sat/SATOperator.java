package com.zenvavio.transformer.sat;

/**
 * A SATOperator processes SATRecords that are passed to it. It can return
 * SATRecords if necessary, which can be passed on to the SATOperator
 * object's result handler, thus forming a chain of operators.
 *
 */
public interface SATOperator
	{
       /**
		* Causes the SATOperator to process the SATRecord given. It may pass on a SATRecord
		* to it's result handler, provided one is specified. A SATOperationException
		* indicates that the SATOperator has not done its work, but the the way in the face
		* of the exception should be clear. There can be no undoing of any operation on a downstream
		* operator - this will likely cause twice run of the operation
		*
		* @param record the SATRecord to be processed
		*
		* @throws SATOperationException if a pure operation failed
		* @throws SATResultException if result delivery failed
		*/
		public void process (SATRecord record) throws SATOperationException, SATResultException;

       /**
		* Registers the given SATOperator as the operator's result handler
		*
		* @param resultHandler to set
		*/
		public void setResultHandler(SATOperator resultHandler);

       /**
		* Returns the SAT flavors that this operator supports. A SATOperator may support
		* more then one flavor if this is the case, it should be able to process the
		* SATRecord of multiple flavors.
		*
		* @return the sat flavors array, that this operator supports
		*/
		public SATFlavor[] getSupportedFlavors();

	}
