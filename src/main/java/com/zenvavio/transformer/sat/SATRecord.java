package com.zenvavio.transformer.sat;

/**
 * A SATRecord represents all the information related to one business record in
 * a stream of records that will be used by the workflow.
 * 
 * @see SATSource
 * @see SATOperator
 */
public interface SATRecord
	{
       /**
		* Returns the SATFlavors that of this SATRecord. This will be used by the
		* SATOperator. As a SATOperator may not support all SATFlavors.
		* 
		* @return the SATFlavors in which the content of this record is available
		*/
		public SATFlavor[] getSupportedFlavors();

       /**
		* Returns the contents of the record as an Object in the specified SATFlavor
		* 
		* @param satFlavor The required format as a SATFlavor
		* @return the SATRecord content as an object of the specified SATFlavor
		* @throws IllegalArgumentException if the requested SATFlavor is not available 
		* 
		* NB This should be TRUE SATFlavors, not sub-classes
		*/
		public Object getContent(SATFlavor satFlavor)
			throws IllegalArgumentException;

       /**
		* Returns the SATSourceState for this record, as per the SATSource when this
		* record was emitted.
		* 
		* @return the source state of this SATRecord
		* 
		* @see SATSourceState
		*/
		public SATSourceState getSourceState();

       /**
		* The Streaming API can be used for sequence sensitive operations that
		* require accumulation of state. Access to former records provides state
		* information. The returned former record may not hold its
		* contents so could be a shell. null may be returned if no former record
		* held, which should likely be the case if this record represents the first
		* in the stream.
		* 
		* @return the SATRecord that immediately preceded this one in the SATSource
		*         stream, or null if there is no previous record or it has not
		*         been retained
		* 
		* @see SATSource
		* @see SATSourceState
		*/
		public SATRecord getFormerRecord();

	}
