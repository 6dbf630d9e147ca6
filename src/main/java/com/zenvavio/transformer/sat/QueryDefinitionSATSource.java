package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.SqlSelecter;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* A QueryDefinitionSATSource provides instances of {@link QueryDefinitionRecord}s for each database record
* returned by the {@link SqlQueryDefinition} provided at instantiation.
* Instances of these records are then passed to the specified {@link SATOperator} for processing.
* An instance of a QueryDefinitionSATSource is used to extract data from a database
* to feed a workflow using row-level sql query definitions passed at instantiation.
* Populates a MomNode, to be passed to the SATOperator as a MOM SATRecord for processing.
* @see SqlQueryDefinition
* @see SqlSelecter
*/
public class QueryDefinitionSATSource implements SATSource
	{
		private SqlQueryDefinition _sqlQueryDef;
		private SATOperator _satClient;
		private SATFlavor _supportedFlav;
		private Object[] _whereParams;
		private RuntimeContext _context;
	
		private SATExceptionHandler _operationExcHandler;
		private SATExceptionHandler _resultExcHandler;

       /**
	    * Constructor for the QueryDefinitionSATSource that must be provided with a pre-configured SqlQueryDefinition.
	    *
	    * @param sqlQuery describes the row-level sql query to be run over this SATSource
	    * @throw IllegalArgumentException if the query is null
	    */

		QueryDefinitionSATSource(SqlQueryDefinition sqlQuery)
			{
				// The source only ever advertises the MOM flavor, so a null query is rejected here
				// rather than failing later in provide().
				if (sqlQuery == null)
					{
						throw new IllegalArgumentException("The query cannot be null");
					}
				_sqlQueryDef = sqlQuery;
				_supportedFlav = SATFlavor.MOM;
			}
	
		//-- Implementing SATSource interface ---------------------
	
		/**
	    * Returns the supported SATFlavors of this SATSource;  In this case, the SATFlavor will always be a MOM SATFlavor
	    * Determined by the SqlQueryDef used ot initialise the QueryDefinitionSATSource
		* @see SqlQueryDefinition
	    *
	    * @return an array of SATFlavors that are supported by this SATSource
	    */
		public SATFlavor[] getSupportedFlavors()
			{
				// A fresh array is returned each call, so callers cannot alter the flavor this
				// source advertises.
				return new SATFlavor[] {_supportedFlav};
			}
	
       /**
	    * Sets the SATOperator to which this source will pass SATRecords to be operated upon.
		* This must support the SATFlavor provided by this SATSource.
	    *
	    * @param satOperator the  client for the SATSource
	    * @throws IllegalArgumentException if the SATOperator does not support the SATFlavor of this SATSource
	    */
		public void setClient(SATOperator satOperator) throws IllegalArgumentException
			{
				// A null operator fails here with a NullPointerException before any flavor check.
				SATFlavor[] opsFlavs = satOperator.getSupportedFlavors();
				boolean supportedFlav = false;
				StringBuilder opsFlavsRequest = new StringBuilder();
				for (SATFlavor opsFlav : opsFlavs)
					{
						// Flavors are singletons with a private constructor, so identity
						// comparison is enough here.
						if (opsFlav == _supportedFlav)
							{
								// The request text is only appended on a match, so in the error
								// message below the "requested" list is always empty.
								opsFlavsRequest.append(opsFlav).append(",");
								supportedFlav = true;
								break;
							}
					}
	
				if (!supportedFlav)
					{
						throw new IllegalArgumentException("The SATSource does not supported the SATFlavor for this client. " + "SATFlavor requested " + opsFlavsRequest.toString() + ". SATFlavors supported " + _supportedFlav);
					}
				// The client is only replaced once the flavor check passes; a rejected operator
				// leaves any earlier client in place.
				_satClient = satOperator;
			}
	
		public SATOperator getClient()
			{
				return _satClient;
			}
	
		public void setOperationExceptionHandler(SATExceptionHandler satExHandler)
			{
				_operationExcHandler = satExHandler;
			}
	
		public SATExceptionHandler getOperationExceptionHandler()
			{
				return _operationExcHandler;
			}
	
		public void setResultExceptionHandler(SATExceptionHandler satExHandler)
			{
				_resultExcHandler = satExHandler;
			}
	
		public SATExceptionHandler getResultExceptionHandler()
			{
				return _resultExcHandler;
			}
	
       /**
	    * Sets the runtime context for this source to be run in;  This allows the passing in of a DataSource
	    * to access the database, as well provide information such as caches
	    *
	    * @param context reference to the context in which this SATSource will run
	    */
		public void setRuntimeContext(RuntimeContext context)
			{
				_context = context;
			}
	
		public RuntimeContext getRuntimeContext()
			{
				return _context;
			}
	
	
       /**
	    * Sets the where parameters to be used in this QueryDefinitionSATSource instance
	    *
	    * @param params the parameters to be used in the generation of the query at runtime
	    */
		public void setWhereParameters(Object[] params)
			{
				// The array is kept by reference and is read only when provide() runs, so changes
				// made to it before then are seen.
				_whereParams = params;
			}
	
       /**
	    * Causes this source to pass SATRecords to the specified operator, one at a time.
	    * Connects to the database to find all the records that fit the defined query definitions
	    * and passes each one to a SATOperator as an individual SATRecord with MOM SATFlavors
		*
	    * @throws SATException if provision to the SATClient failed for any reason
	    */
		public void provide () throws SATException
			{
				try
					{
						// This runs before the context check, so a query without a data source
						// fails with a NullPointerException, not a SATSourceException.
						String dsName = _sqlQueryDef.getDataSource().toString();
	
						if (_context == null)
							{
							throw new SATSourceException("QueryDefinitionSATSource context has not been set");
							}
	
						// The connection is taken from the context and is not closed here; only
						// the statement is closed by the try block.
						Connection conn = _context.getConnection(dsName);
						if (null == conn)
							{
							throw new SATSourceException("Database connection could not be established");
							}
						// A new state is made on each call, so record numbering restarts at 1
						// every time provide() runs.
						QueryDefinitionsState satState = new QueryDefinitionsState();
						String sql = _sqlQueryDef.dgetSql();
	
						try (PreparedStatement ps = conn.prepareStatement(sql))
							{
								SqlSelecter sqlSelecter = new SqlSelecter(_sqlQueryDef);
								sqlSelecter.setWhereParameters(ps, _whereParams);
								ResultSet rs = sqlSelecter.execute(ps);
								// The handlers are copied into a new wrapper for each run, so
								// changes to them during a run take effect only on the next call.
								SATOperatorWithHandlers operator = new SATOperatorWithHandlers(_satClient);
								operator.setOperationExceptionHandler(_operationExcHandler);
								operator.setResultExceptionHandler(_resultExcHandler);
								// The cursor is advanced one row ahead of the row being built, so
								// that the last row is known before its record is handed on.
								boolean hasRecords = rs.next();
								if (hasRecords)
									{
									while (!rs.isAfterLast())
										{
											// The node is read from the current row before
											// rs.next() moves the cursor past it.
											MomNode mn = sqlSelecter.getNextMomNode(rs);
											// If this was the final row, the cursor is now after
											// the last row, which also ends the while loop.
											if (!rs.next())
												{
													satState.setLastRecord();
													// The flag is written to the context before the
													// record is processed, so operators can read it for
													// the current record.
													_context.putUserObject("SAT.LAST_RECORD", Boolean.TRUE.toString());
												}
											else
												{
												_context.putUserObject("SAT.LAST_RECORD", Boolean.FALSE.toString());
												}
											
											// The count is incremented before the record is built,
											// so the first record has number 1 and
											// isFirstMessage() is true for it.
											satState.incrRecordNumber();
											// The state is shared by every record in this run, so
											// a record kept after processing shows the latest
											// number, not its own.
											_context.putUserObject("SAT.RECORD_NUMBER", Integer.toString(satState.getRecordNumber()));
											QueryDefinitionRecord record = new QueryDefinitionRecord(mn, satState);
											operator.processWithHandlers(record);
										}
									}
							}
					}
				catch (SQLException e)
					{
					throw new SATSourceException("SQL exception " + e.getErrorCode() + " has occured. " + "Error was: " + e.getMessage(), e);
					}
				catch (DataException e)
					{
					throw new SATSourceException("A Data exception has occured whilst trying to select the SQL. " + "Error was: " + e.getMessage(), e);
					}
				catch (MomNodeException e)
					{
					throw new SATSourceException("A MomNode exception has occured whilst trying to process the input record. " + "Error was : " + e.getMessage(), e);
					}
			} //-- End of Provide method ---------------------------------------------

		/**
		 * There is one state per provide() call. Only the enclosing source can advance it, because
		 * the mutators are private.
		 */
		class QueryDefinitionsState implements SATSourceState
			{
				private int _recordNumber = 0;
				private boolean _lastMessage = false;
	
				public int getRecordNumber()
					{
						return _recordNumber;
					}
	
				private void incrRecordNumber()
					{
						_recordNumber++;
					}
	
				private void setLastRecord()
					{
						_lastMessage = true;
					}
	
				public boolean isLastMessage()
					{
						return _lastMessage;
					}
	
				public boolean isFirstMessage()
					{
						// Before the first increment the number is 0, so no record is "first"
						// until the count reaches 1.
						return _recordNumber == 1;
					}
	
				public SATSource getSource()
					{
						return QueryDefinitionSATSource.this;
					}
	
			} //-- End of QueryDefinitionState class --------------------------------------------
	
	
	
	
		class QueryDefinitionRecord implements SATRecord
			{
				private SATFlavor _satFlavor;
				private Object _sourceData;
				private SATSourceState _sourceState;
	
				QueryDefinitionRecord (Object content, SATSourceState sourceState)
					{
						_sourceState = sourceState;
						_sourceData = content;
						// The flavor is copied from the source when the record is made, so it is
						// always MOM.
						_satFlavor = _supportedFlav;
					}
	
				public Object getContent(SATFlavor satFlavor) throws IllegalArgumentException
					{
						// A null flavor throws a NullPointerException here instead of an
						// IllegalArgumentException.
						if (satFlavor.equals(_satFlavor))
							return _sourceData;
	
						throw new IllegalArgumentException("Can not get contents for this QueryDefinitionRecord" + "in the format requested. " + "Only available as a " + _satFlavor);
	
					}
	
				public SATSourceState getSourceState()
					{
						return _sourceState;
					}
	
				public SATRecord getFormerRecord()
					{
						// Former records are never kept by this source.
						return null;
					}
	
				public SATFlavor[] getSupportedFlavors()
					{
						return new SATFlavor[] {_satFlavor};
					}
	
	
			} //-- End of QueryDefinitionRecord class -------------------------------------------
	}//-- End of QueryDefinitionSATSource class ---------------------------------------------
