/*
 * Base for actions that work on a named database connection. setProperties stores the DataSource
 * name. doFunction refuses dynamic testing, asks the runtime for the connection under that name,
 * and hands it to the subclass's doAction.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DynamicTestingNotAllowedException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * An abstract Action Function class for actions on a named database connection.
 */

public abstract class DatabaseConnectionAction extends ActionFunction {
    private static final String DS_NAME = "DataSource";

    /**
     * Set by setProperties, so doFunction depends on that call having run first.
     */
    private SqlDataSourceName _dsName;

    protected abstract void doAction(Connection c) throws ActionException;

    public void doFunction(FunctionCall owner, Map properties, ActionRuntime rt) throws ActionException, SkipAction, MomNodeException {
        // state 3: dynamic testing
        if (rt.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE)
            throw new DynamicTestingNotAllowedException("SQL action");
        Connection c = getConnection(rt);
        doAction(c);
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config) {
        // The superclass handles its own properties before the data source name is read.
        super.setProperties(owner, properties, config);
        _dsName = (SqlDataSourceName) properties.get(DS_NAME);
    }


    private Connection getConnection(ActionRuntime rt) {
        try {
            // A connection failure is rethrown as CaughtSQLException; since this method declares
            // no checked exceptions, that exception is unchecked.
            return rt.getConnection(_dsName.toString());
        } catch (SQLException e) {
            throw new CaughtSQLException(e);
        }
    }
}
