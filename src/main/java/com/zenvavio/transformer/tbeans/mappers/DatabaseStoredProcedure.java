/*
 * Base for actions that call a stored procedure through a CallableStatement. Subclasses supply the
 * parameter lists, data-source name and call text; setProperties here only records the owning
 * FunctionCall. doWork prepares the call on the named connection, binds the input parameters, then
 * registers the output parameters and binds the in/out ones. After executing, it returns one value
 * per output parameter in list order, or null when there is no output list. Each Param holds a
 * parameter's node spec, JDBC index, SQL type and value adapter.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.DynamicTestingNotAllowedException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

public abstract class DatabaseStoredProcedure extends AER_Aware_ActionFunction
{
    protected static final String DATASOURCE = "DataSource";

    /**
     * Either list may be null; doWork then skips that step.
     */
    protected List<Param> _inputParams;
    protected List<Param> _outputParams;

    protected SqlDataSourceName _dataSourceName;
    /**
     * Call text handed to prepareCall in doWork.
     */
    protected String _sql;
    protected FunctionCall _func;

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
    {
        // Returns null because each Param reads its own value from its node spec while doWork
        // runs.
        return null;
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config)
    {
        _func = (FunctionCall) owner;
    }

    protected boolean isSingleDestination()
    {
        return false;
    }

    protected boolean doWorkAffectsDestination()
    {
        return false;
    }

    protected Object[] makeInputArray(int inputCount)
    {
        // One slot for each input.
        return new Object[inputCount];
    }

    /**
     * The destination is cast to SimpleNode, so any other node type throws ClassCastException.
     */
    protected void updateDestination(Object input, Object dest, Object output, ActionRuntime runtime) throws MomNodeException
    {
        ((SimpleNode)dest).setObjectValue(output);
    }

    protected Object doWork(Object input, Object dest, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
    {
        // state 3: dynamic testing, where SQL actions are not run
        if (runtime.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE)
        {
            throw new DynamicTestingNotAllowedException("SQL action");
        }
        try
        {
            // Try-with-resources closes the statement on every path, including exceptions; only
            // the statement is closed here, not the connection.
            try(CallableStatement cs = runtime.getConnection(_dataSourceName.toString()).prepareCall(_sql)) {
                if (_inputParams != null) {
                    for (Param p : _inputParams) {
                        p.setObjectInStatement(cs, runtime);
                    }
                }
                if (_outputParams != null) {
                    for (Param p : _outputParams) {
                        // Each output parameter is registered before any in/out value is bound, so
                        // in/out parameters are both registered and set.
                        p.registerOutputParameter(cs);
                        // column type 2: input/output parameter
                        if (p.getColumnType() == DatabaseMetaData.procedureColumnInOut)
                        {
                            // An in/out parameter whose node value is null stays unbound and is
                            // only registered; see setObjectInStatement.
                            p.setObjectInStatement(cs, runtime);
                        }
                    }
                }
                cs.execute();
                Object[] result = null;
                if (_outputParams != null) {
                    // result[i] matches _outputParams.get(i), so callers depend on the list order.
                    result = new Object[_outputParams.size()];
                    for (int i = 0; i < _outputParams.size(); i++) {
                        Param p = _outputParams.get(i);
                        result[i] = p.getObjectValue(cs);
                    }
                }
                return result;
            }
        }
        catch (SQLException e)
        {
            throw new CaughtSQLException(e);
        }
        catch (DataException e)
        {
            // Only the message is carried over into DataStateException.
            throw new DataStateException(e.getMessage());
        }
    }

    /**
     * One procedure parameter. The SQL type comes from an explicit value, otherwise from the
     * adapter's first SQL type, otherwise CHAR. The BOT comes from an explicit argument or from
     * the node spec.
     */
    protected class Param
    {
        private NodeSpec _nodeSpec;
        private int _columnType;
        /**
         * JDBC parameter position, counted from 1.
         */
        private int _index;
        private int _sqlType;
        private BOTValueAdapter _botValueAdapter;

        Param(NodeSpec nodeSpec, BusinessObjectType bot, Integer sqlType, int index, int colType)
        {
            _nodeSpec = nodeSpec;

            // An explicit BOT wins; the node spec's BOT is used only when none is given.
            if (bot == null && nodeSpec != null)
            {
                bot = nodeSpec.getBOT();
            }

            if (bot != null)
            {
                _botValueAdapter = bot.getBOTValueAdapter();
            }

            if (sqlType == null)
            {
                if (_botValueAdapter != null)
                {
                    // Only the first of the adapter's SQL types is used.
                    _sqlType = _botValueAdapter.getSqlTypes()[0];
                }
                else
                {
                    _sqlType = Types.CHAR; // fallback when there is no adapter; values are then set with setObject
                }
            }
            else
            {
                _sqlType = sqlType;
            }

            _index = index;
            _columnType = colType;
        }

        public int getColumnType()
        {
            return _columnType;
        }

        public void setObjectInStatement(CallableStatement cs, ActionRuntime runtime) throws SQLException, DataException, ActionException, SkipAction
        {
            Object value = runtime.getObjectFromNodeSpec(_nodeSpec);

            // For in/out parameters a null value means no input is bound at all, rather than an
            // SQL NULL.
            if (value == null && _columnType == DatabaseMetaData.procedureColumnInOut)
                return;

            if (_botValueAdapter == null)
            {
                if (value != null)
                {
                    cs.setObject(_index, value);
                }
                else
                {
                    // With no explicit type and no adapter, nulls are sent as CHAR.
                    cs.setNull(_index, _sqlType);
                }
            }
            else if (value != null)
            {
                // With an adapter, non-null values are converted by the adapter.
                _botValueAdapter.sqlFromTransformer(cs, _index, _sqlType, value);
            }
            else
            {
                cs.setNull(_index, _sqlType);
            }
        }

        public Object getObjectValue(CallableStatement cs) throws SQLException, BotConstructionException
        {
            // Output values are read only through the adapter, so every output Param needs a BOT
            // with an adapter.
            return _botValueAdapter.transformerFromSql(cs, _index);
        }

        public void registerOutputParameter(CallableStatement cs) throws SQLException
        {
            // Registers the output with the same SQL type that is used for nulls on input.
            cs.registerOutParameter(_index, _sqlType);
        }
    }
}
