/*
 * Base for actions that run an SQL auto query with values taken from node specs. When the bean is
 * configured, the SQLQuery property is resolved to a SqlAutoQuery through its DadNode's defining
 * config object, validated, and kept in _query. At run time the inputs are gathered as plain
 * objects, and doWork passes them, with the first destination as a ComplexNode, to the subclass's
 * doSql. getResults then turns the affected row count into the output. SQL and data failures are
 * rewrapped as action exceptions, and the action is refused during dynamic testing.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.SqlAutoQuery;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.DynamicTestingNotAllowedException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.sql.SQLException;
import java.util.Map;

/**
 * ActionFunction to do a database operation.
 * <p>
 * The function takes data from the input nodespecs and places it where it is needed in the configured SQLQueryDefinition.
 */
public abstract class DatabaseActionFunction extends AER_Aware_ActionFunction {
    protected static final String SQL_QUERY_NAME = "SQLQuery";
    /**
     * Set by setProperties; doWork reads its root object, so setProperties must run first.
     */
    protected SqlAutoQuery _query;

    protected DatabaseActionFunction() {
    }

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        SqlAutoQuery query = getQuery(configuration);
        // A null query means SQLQuery is not a NodeSpec that resolves to an auto query. Only a
        // resolved query reaches the subclass's doValidation.
        if (query == null) configuration.setPropertyUnusable(SQL_QUERY_NAME, "SQL Query must be an Auto Query Definition");
        else doValidation(configuration, query);
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _query = getQuery(configuration);
    }

    /**
     * Returning false here and in isSingleDestination is why doWork casts both input and
     * destination to Object arrays.
     */
    protected boolean isSingleSource() {
        return false;
    }

    protected boolean isSingleDestination() {
        return false;
    }

    protected Object[] makeInputArray(int inputCount) {
        return new Object[inputCount];
    }

    /**
     * Each input node spec is turned into a plain value by the runtime; these values fill the
     * array that doSql receives.
     */
    protected Object getValidObject(NodeSpec mns, ActionRuntime rt) throws ActionException, StructureException, ParseException, SkipAction {
        return rt.getObjectFromNodeSpec(mns);
    }

    /**
     * Do the SQL part of the work.
     *
     * @param query The SQL configuration.
     * @param where The array of values to be used in the &quot;where&quot; part of the query.
     * @return The number of rows affected.
     * @throws java.sql.SQLException
     */
    protected abstract int doSql(ActionRuntime runtime, SqlQueryDefinition query, MomNode mn, Object[] where) throws SQLException, ActionException, DataException;

    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        // state 3: dynamic testing
        if (runtime.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE)
            throw new DynamicTestingNotAllowedException("SQL action");
        // Only the first destination goes to doSql, and the array length goes to getResults.
        Object[] destObjects = (Object[]) destination;

        // A first destination that is not complex counts as a configuration problem and is
        // reported before any SQL runs.
        if (!(destObjects[0] instanceof ComplexNode)) {
            throw new ConfigurationRelatedActionException("Destination is not a ComplexNode");
        }
        ComplexNode cn = (ComplexNode) destObjects[0];
        try {
            // The query's root object must be a SqlQueryDefinition, and the input array supplies
            // the WHERE values.
            int rows = doSql(runtime, (SqlQueryDefinition) _query.getRootObject(), cn, (Object[]) input);
            return getResults(runtime, destObjects.length, rows);
        } catch (SQLException ex) {
            // An SQLException is wrapped in CaughtSQLException; a DataException becomes a
            // DataStateException that carries its message.
            throw new CaughtSQLException(ex);
        } catch (DataException ex) {
            throw new DataStateException("Error Executing Query " + ex.getMessage());
        }
    }

    /**
     * With false here and an empty updateDestination, this base class writes no destination after
     * the SQL. DatabaseActionFunctionWithWhere overrides both.
     */
    protected boolean doWorkAffectsDestination() {
        return false;
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {

    }

    /**
     * Obtains the values for &quot;output&quot; NodeSpecs that provide output data from the query.
     *
     * @param rows The number of rows affected.
     * @return null
     * @throws java.sql.SQLException
     */
    protected Object getResults(ActionRuntime runtime, int size, int rows) throws SQLException, DataException {
        // The base returns null, meaning no output values.
        return null;
    }

    /**
     * Hook for subclass checks; it runs only when getQuery found a query.
     */
    protected void doValidation(TBeanConfiguration config, SqlAutoQuery query) {

    }

    /**
     * Returns null unless the property is a NodeSpec whose DadNode is defined by a SqlAutoQuery.
     */
    protected SqlAutoQuery getQuery(TBeanConfiguration config) {
        SqlAutoQuery query = null;
        Object o = config.getPropertyValue(SQL_QUERY_NAME);
        if (o != null && o instanceof NodeSpec) {
            DadNode dn = ((NodeSpec) o).dgetDadNode();
            if (dn != null) {
                if (dn.getDefiningConfigObject() instanceof SqlAutoQuery) {
                    query = (SqlAutoQuery) dn.getDefiningConfigObject();
                }
            }
        }
        return query;
    }
}
