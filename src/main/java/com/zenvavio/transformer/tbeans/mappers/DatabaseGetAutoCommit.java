/*
 * Reads the auto-commit flag of a configured data source's connection and stores it in the
 * destination node. setProperties records the data-source name, and doWork asks the runtime for
 * the connection with that name and returns its boolean flag. Because doWorkAffectsDestination
 * answers true, that result is meant to be written out by updateDestination, which sets it as the
 * destination's value. Input objects are resolved directly from their node specs.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DatabaseGetAutoCommit extends AER_Aware_ActionFunction
{
    /**
     * Key under which the data-source name is read from the properties map.
     */
    private static final String DS_NAME = "DataSource";

    /**
     * Set only in setProperties, and doWork dereferences it, so properties must be set before any
     * work runs; a missing entry leaves it null.
     */
    private SqlDataSourceName _dsName;

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime rt) throws MomNodeException, SkipAction, ActionException
    {
        try
        {
            // The connection is looked up by the name's string form.
            Connection conn = rt.getConnection(_dsName.toString());
            return conn.getAutoCommit();
        }
        catch (SQLException e)
        {
            // Wrapping lets a checked SQLException leave through this method's narrower throws
            // clause.
            throw new CaughtSQLException(e);
        }
    }

    @Override
    protected boolean doWorkAffectsDestination()
    {
        // True marks doWork's return value as the value that updateDestination writes into the
        // destination.
        return true;
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
    {
        return runtime.getObjectFromNodeSpec(mns);
    }

    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException
    {
        // The destination must be a SimpleNode; any other node type fails this cast with
        // ClassCastException.
        SimpleNode sn = (SimpleNode) destination;
        sn.setObjectValue(output);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _dsName = (SqlDataSourceName) properties.get(DS_NAME);
    }
}
