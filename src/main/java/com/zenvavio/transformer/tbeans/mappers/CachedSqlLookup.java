/*
 * Runs a single-row SQL query definition as a cached lookup and writes its result into a simple
 * destination node. validateConfiguration accepts the SqlQueryDefinition property only when it is
 * a valid reference to a query without a multi-row result set. getDynamicPropertyDefinitions
 * builds the function's property list from that query's input/output definitions. At run time
 * setProperties must run first to store the query definition, because doWork reads it for every
 * lookup. doWork turns the input array into the lookup result, and updateDestination stores that
 * result.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.sql.SQLException;
import java.util.Map;

/**
 * A version of SqlLookup that performs a cached lookup on a single row query.
 */
public class CachedSqlLookup extends AER_Aware_ActionFunction {
	/**
	 * Set only by setProperties and shared by every doWork call on this instance, so it is null
	 * until properties are set.
	 */
	private SqlQueryDefinition _sqd;
	private static final String QUERY_DEFINITION = "SqlQueryDefinition";

	@Override
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		//if there is a Query Reference, make sure it is a single row query
		Object o = configuration.getPropertyValue(QUERY_DEFINITION);
		// Any value that is not a SqlQueryDefinitionReference, including null, becomes null here
		// and is then reported as an invalid reference.
		SqlQueryDefinitionReference ref =
			o instanceof SqlQueryDefinitionReference?
					(SqlQueryDefinitionReference)o:null;
		// A missing or invalid reference marks the property unusable before the single-row check.
		if (ref == null || !ref.isValid())
		{
			configuration.setPropertyUnusable(QUERY_DEFINITION, "SQL Query must be a valid reference");
			return;
		}
		SqlQueryDefinition qd = (SqlQueryDefinition)ref.getObject();
		// A single-row query leaves the property usable; only a multi-row result set is rejected.
		if (qd.getMultiRowResultSet())
		{
			configuration.setPropertyUnusable(QUERY_DEFINITION, "SQL Query must have Single Row result");
		}
	}

	@Override
	public PropertyDefinitionSet getDynamicPropertyDefinitions(
			ConfigObject owner, TBeanConfiguration configuration) {
		// Only the first property definition of this base set is used, and it is cloned into the
		// result below.
		PropertyDefinitionSet baseDefinitionSet = (TBeanInfo)configuration.getReference().getObject();
		
		// the query reference will probably exist
		Object o = configuration.getPropertyValue(QUERY_DEFINITION);
		SqlQueryDefinitionReference ref = 
			o instanceof SqlQueryDefinitionReference?
					(SqlQueryDefinitionReference)o:null;
		// When the reference is missing, invalid or points to a multi-row query, the method falls
		// through and returns null instead of a set.
		if (ref != null && ref.isValid()){
			SqlQueryDefinition qd = (SqlQueryDefinition)ref.getObject();

			// If query is single row, let's set up the caching option
			if (!qd.getMultiRowResultSet()) {
				// properties need to be instantiated 
				qd.instantiateAllReferences();
				// let's clone the property definitions
				PropertyDefinitionSet newPDS = (PropertyDefinitionSet) qd.getInputOutputPropertyDefinitionSet().cloneSelf();
				// need to get rid of the IsCaching property
				PropertyDefinition pd = newPDS.getPropertyDefinition("IsCaching");
				// remove it
				newPDS.removePropertyDefinition(pd, null);
				// add a clone of the first property definition of the baseDefinitionSet
				newPDS.addPropertyDefinition(0, (PropertyDefinition) baseDefinitionSet.getPropertyDefinition(0).cloneSelf(), null);
				// The resulting order is the clone of the base set's first definition at index 0,
				// followed by the query's own definitions without IsCaching.
				return newPDS;
			}
		}
		return null;
	}
	
	@Override
	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		// Expects the properties map to hold a SqlQueryDefinitionReference under
		// SqlQueryDefinition; a missing entry makes the next line throw a NullPointerException.
		SqlQueryDefinitionReference ref = (SqlQueryDefinitionReference)properties.get(QUERY_DEFINITION);
		_sqd = (SqlQueryDefinition)ref.getObject();
	}

	@Override
	final protected boolean isSingleSource() {
		return false;
	}

	@Override
	protected boolean isSingleDestination() {
		return false;
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException,
	StructureException, ParseException, SkipAction
	{
		// Each input NodeSpec is resolved to a plain object by the runtime, and these objects fill
		// the array that doWork receives.
		return runtime.getObjectFromNodeSpec(mns);
	}

	@Override
	protected Object[] makeInputArray(int inputCount) {
		// The array is sized to the number of inputs and reaches doWork as its input argument,
		// which doWork casts back to Object[].
		return new Object[inputCount];
	}

	@Override
	protected boolean doWorkAffectsDestination() {
		// doWork only reads its inputs, and the destination is written afterwards in
		// updateDestination.
		return false;
	}

	/**
	 * Synchronized, so concurrent calls on one instance run the cached lookup on the shared query
	 * definition one at a time.
	 */
	@Override
	protected synchronized Object doWork(Object input, Object destination,
			ActionRuntime runtime) throws MomNodeException, SkipAction,
			ActionException {
		Object [] inputs = (Object[])input;
		try {
			// The inputs array is passed whole to the query definition together with the runtime's
			// SQL runtime.
			return _sqd.rcachedLookup(inputs,runtime.getRuntimeForSql());
		} catch (DataException e) {
			// Data and BOT construction failures are rethrown as DataStateException, keeping the
			// original message after a prefix.
			String message = "Data Exception: "+e.getMessage();
			throw new DataStateException(message);
		}catch (SQLException e) {
			// SQL failures are wrapped in CaughtSQLException rather than converted into a message
			// string.
			throw new CaughtSQLException(e);
		}catch (BotConstructionException e) {
			String message = "BOT Construction Exception: "+e.getMessage();
			throw new DataStateException(message);
		}
	}

	/**
	 * The destination must be a SimpleNode, and the lookup result is set as its object value under
	 * this function's exception mask.
	 */
	@Override
	protected void updateDestination(Object input, Object destination, Object output,
			ActionRuntime runtime) throws MomNodeException {
		((SimpleNode)destination).setObjectValue(output, getExceptionMask());
	}
}
